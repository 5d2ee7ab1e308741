package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.StateData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

/**
 * Maps battery broadcasts to charge-state codes, reacts to charger connect and disconnect, and
 * tracks discharge rates in percent per hour.
 */
public class BatteryReceiver extends BroadcastReceiver
{
	final MobilityService service;
	public BatteryReceiver(MobilityService _service) {
		service = _service;
	}
	@Override
    public void onReceive(Context context, Intent intent) {
		
		  if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			  // Read before it is overwritten so that the charger transitions below can be
			  // detected.
			  int last_charge_state = StateData.getChargeState(MobilityService.stateData);
			  int level = intent.getIntExtra("level", 0);
			  // A missing scale falls back to 100, and a missing level gives 0.
			  int scale = intent.getIntExtra("scale", 100);
			  int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			  // charge state codes: 0 charging, 1 discharging, 2 not charging, 3 full, 4 other
			  if (status == BatteryManager.BATTERY_STATUS_FULL) {
				  // Codes 3 and 0 both count as on-charger in the transition checks below. Only
				  // these two codes set the reset flag.
				  StateData.setChargeState(MobilityService.stateData, 3);
				  StateData.setResetFlag(MobilityService.stateData, true);
			  }
			  else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				  StateData.setChargeState(MobilityService.stateData, 0);
				  StateData.setResetFlag(MobilityService.stateData, true);
			  }
			  else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				  StateData.setChargeState(MobilityService.stateData, 1);
			  }
			  else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				  StateData.setChargeState(MobilityService.stateData, 2);
			  }
			  else { // any other status
				  StateData.setChargeState(MobilityService.stateData, 4);
			  }
				// speed camera notification update when charger is connected/disconnected	
				if (last_charge_state != 3 && last_charge_state != 0 
					&& ((StateData.getChargeState(MobilityService.stateData) == 3) || (StateData.getChargeState(MobilityService.stateData) == 0))) 
				{ 
				   //charger was connected
					MobilityService.refreshSpeedCamNotificationForService(service, true);
					//if charger connected within 10 minutes of the stored charge time, refresh navigation
					if ((System.currentTimeMillis() - StateData.getChargeTime(MobilityService.stateData)) < 10 * 60 * 1000 && MobilityService.babyNotificationEnabled && !MobilityService.stateData.ignoreSleep) {
						MobilityService.triggerNavRefresh();
					}
				}
				else if ((last_charge_state == 3 || last_charge_state == 0) &&
				  ((StateData.getChargeState(MobilityService.stateData) != 3) && (StateData.getChargeState(MobilityService.stateData) != 0)))
				{ 
				   //charger was disconnected
					MobilityService.refreshSpeedCamNotificationForService(service, false);	
				}
			  
			  // Float division. For example, level 45 with scale 50 gives 90.0.
			  float battery_pct = level  * 100 / (float)scale;
			  if (battery_pct < StateData.getMinBattery(MobilityService.stateData)) { // we have a new low
				  // On the first sample after charging, every anchor restarts at the current
				  // level, so no rate spans the charge.
				  if (StateData.isFirstSample(MobilityService.stateData)) { // handle the case of just coming off the charger...
					  StateData.setMaxBattery(MobilityService.stateData, battery_pct);
					  StateData.setLastBattery(MobilityService.stateData, battery_pct);
					  StateData.setAnchorBattery(MobilityService.stateData, battery_pct);
					  StateData.setLastBatteryTime(MobilityService.stateData, SystemClock.elapsedRealtime());
					  StateData.setAnchorTime(MobilityService.stateData, SystemClock.elapsedRealtime());
					  StateData.setChargeTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  }
				  else { // check if this is an extreme minute or 12 minute per type
					  if (battery_pct < StateData.getReferenceBattery(MobilityService.stateData)) { // an extreme for last minute 
						  // Percent per hour is ms per hour times the drop, divided by the elapsed
						  // ms. The +1 avoids dividing by zero. For example, a 2% drop over
						  // 1,800,000 ms gives about 4.0.
						  final float delta = 1000 * 60 * 60 * (StateData.getReferenceBattery(MobilityService.stateData) - battery_pct) / (SystemClock.elapsedRealtime() - StateData.getReferenceTime(MobilityService.stateData) + 1);
						  StateData.setRate(MobilityService.stateData, delta);
					  }
				  }
				  
				  // check if we have an extreme for the last period (as long as it is since rate calculation)
				  if (!StateData.isFirstSample(MobilityService.stateData)) {
					  // Positive here, because this branch runs only when the level is below the
					  // minimum.
					  final float delta = 1000 * 60 * 60 * (StateData.getMinBattery(MobilityService.stateData) - battery_pct) / (SystemClock.elapsedRealtime() - StateData.getLastDropTime(MobilityService.stateData) + 1);
					  // A negative stored value counts as unset, so the first computed delta
					  // always replaces it.
					  if (StateData.getMinDelta(MobilityService.stateData) > delta || StateData.getMinDelta(MobilityService.stateData) < 0) {
						  StateData.setMinDelta(MobilityService.stateData, delta);
					  }
					  final long t = (SystemClock.elapsedRealtime() - StateData.getLastRateTime(MobilityService.stateData)) + 1;
					  // The max rate and the anchor move only after more than 12 minutes (720,000
					  // ms) since the last rate time.
					  if (t > 1000 * 60 * 12) {
						  final float d = 1000 * 60 * 60 * (StateData.getRateAnchor(MobilityService.stateData) - battery_pct) / t;
						  if (StateData.getMaxDelta(MobilityService.stateData) < d || StateData.getMaxDelta(MobilityService.stateData) < 0) {
							  StateData.setMaxDelta(MobilityService.stateData, d);
						  }
						  StateData.setAnchorTime(MobilityService.stateData, SystemClock.elapsedRealtime());
						  StateData.setAnchorBattery(MobilityService.stateData, battery_pct);
					  }
				  }
				  // end check if this is an extreme minute or 12 minute period
				  StateData.setResetFlag(MobilityService.stateData, false); // make sure it is ready if there is rise
				  StateData.setLastBattery(MobilityService.stateData, battery_pct); // set terminal...
				  StateData.setLastBatteryTime(MobilityService.stateData, SystemClock.elapsedRealtime());
			  }
			  // Any rise above the minimum is treated as charging, and all anchors restart here. A
			  // level equal to the minimum touches neither branch.
			  if (battery_pct > StateData.getMinBattery(MobilityService.stateData)) { // must be increasing
				  StateData.setLastBattery(MobilityService.stateData, battery_pct);
				  StateData.setAnchorBattery(MobilityService.stateData, battery_pct);
				  StateData.setMaxBattery(MobilityService.stateData, battery_pct);
				  StateData.setLastBatteryTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  StateData.setAnchorTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  StateData.setChargeTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  StateData.setResetFlag(MobilityService.stateData, true);
			  }
			  // Each value is cut to its first four characters for the log, so 3.14159 becomes
			  // "3.14". Shorter strings are kept whole.
			  String min = Float.toString(StateData.getMinDelta(MobilityService.stateData));
			  min = min.substring(0, Math.min(4, min.length()));
			  String max = Float.toString(StateData.getMaxDelta(MobilityService.stateData));
			  max = max.substring(0, Math.min(4, max.length()));
			  String avg = Float.toString(StateData.getAvgBattery(MobilityService.stateData));
			  avg = avg.substring(0, Math.min(4, avg.length()));
			  MobilityService.getStatusLog().log(StateData.getMinBattery(MobilityService.stateData) + " mn:" + min + " mx:" + max + " av:" + avg);
		  }
	}
}
