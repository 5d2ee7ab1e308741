/*
 * Turns battery-changed broadcasts into a charger code and discharge-rate statistics kept in the
 * service's shared state data. Each broadcast maps the platform status to a numeric charge code
 * and reports charger connect or disconnect transitions. It then tracks the battery percentage: a
 * reading below the stored discharge start level updates the per-minute, whole-discharge and
 * 12-minute-period rates. A reading above that level restarts tracking from the new level. The
 * resulting figures go to the status log on every broadcast.
 */
package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.StateData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

public class BatteryReceiver extends BroadcastReceiver
{
	/**
	 * Used only for the charger notification; all battery bookkeeping goes through the static
	 * state data instead.
	 */
	final MobilityService service;
	public BatteryReceiver(MobilityService _service) {
		service = _service;
	}
	@Override
    public void onReceive(Context context, Intent intent) {
		
		  if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			  // Captured before the status mapping below overwrites it, so the connect and
			  // disconnect checks can compare the old and new codes.
			  int lastChargeState = StateData.getChargerStatus(MobilityService.stateData);
			  // A missing level reads as 0 and a missing scale as 100, so the percentage then
			  // comes out as 0.
			  int level = intent.getIntExtra("level", 0);
			  int scale = intent.getIntExtra("scale", 100);
			  int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			  // charge state codes: 0 charging, 1 discharging, 2 not charging, 3 full, 4 other
			  if (status == BatteryManager.BATTERY_STATUS_FULL) {
				  StateData.setChargerStatus(MobilityService.stateData, 3);
				  // Full or charging marks the next reading as a first sample, so when discharge
				  // begins the start levels and times are rebased instead of producing a rate from
				  // stale values.
				  StateData.setFirstSample(MobilityService.stateData, true);
			  }
			  else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				  StateData.setChargerStatus(MobilityService.stateData, 0);
				  StateData.setFirstSample(MobilityService.stateData, true);
			  }
			  else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				  StateData.setChargerStatus(MobilityService.stateData, 1);
			  }
			  else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				  StateData.setChargerStatus(MobilityService.stateData, 2);
			  }
			  else { // any other status
				  StateData.setChargerStatus(MobilityService.stateData, 4);
			  }
				// speed camera notification update when charger is connected/disconnected	
				if (lastChargeState != 3 && lastChargeState != 0 
					&& ((StateData.getChargerStatus(MobilityService.stateData) == 3) || (StateData.getChargerStatus(MobilityService.stateData) == 0))) 
				{ 
				   //charger was connected
					MobilityService.notifyChargerChanged(service, true);
					//if charger connected within 10 minutes of the stored charge time, refresh navigation
					if ((SystemClock.elapsedRealtime() - StateData.getDischargeStartTime(MobilityService.stateData)) < 10 * 60 * 1000 && MobilityService.predictionEnabled && !MobilityService.stateData.navigatorWasLaunched) {
						// Connected means moving from any code other than 3 or 0 into 3 or 0. The
						// refresh fires only if fewer than 600,000 ms (10 minutes) have passed
						// since the stored discharge start time, prediction is enabled and the
						// navigator was not launched.
						MobilityService.triggerNavRefresh();
					}
				}
				else if ((lastChargeState == 3 || lastChargeState == 0) &&
				  ((StateData.getChargerStatus(MobilityService.stateData) != 3) && (StateData.getChargerStatus(MobilityService.stateData) != 0)))
				{ 
				   //charger was disconnected
					MobilityService.notifyChargerChanged(service, false);	
				}
			  
			  // Percentage from level and scale; e.g. level 45 with scale 50 gives 4500 / 50.0 =
			  // 90.0.
			  float batteryPct = level  * 100 / (float)scale;
			  // Compared with the discharge start level, not the last reading, so every reading
			  // below the level where discharge began enters this branch; an equal reading enters
			  // neither branch.
			  if (batteryPct < StateData.getDischargeStartLevel(MobilityService.stateData)) { // we have a new low
				  if (StateData.isFirstSample(MobilityService.stateData)) { // handle the case of just coming off the charger...
					  // First sample after charging or a rise: every start level and time is
					  // rebased to this reading and no rate is computed yet.
					  StateData.setDischargeStartLevel(MobilityService.stateData, batteryPct);
					  StateData.setLastBatteryLevel(MobilityService.stateData, batteryPct);
					  StateData.setPeriodStartLevel(MobilityService.stateData, batteryPct);
					  StateData.setLastBatteryTime(MobilityService.stateData, SystemClock.elapsedRealtime());
					  StateData.setPeriodStartTime(MobilityService.stateData, SystemClock.elapsedRealtime());
					  StateData.setDischargeStartTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  }
				  else { // check if this is an extreme minute or 12 minute per type
					  if (batteryPct < StateData.getLastBatteryLevel(MobilityService.stateData)) { // an extreme for last minute 
						  // Rate in percent per hour: 3,600,000 times the drop, divided by the
						  // elapsed ms plus 1 so a zero interval cannot divide by zero; e.g. a 1%
						  // drop over 900,000 ms gives about 4.0.
						  final float delta = 1000 * 60 * 60 * (StateData.getLastBatteryLevel(MobilityService.stateData) - batteryPct) / (SystemClock.elapsedRealtime() - StateData.getLastBatteryTime(MobilityService.stateData) + 1);
						  StateData.setLastDischargeRate(MobilityService.stateData, delta);
					  }
				  }
				  
				  // check if we have an extreme for the last period (as long as it is since rate calculation)
				  if (!StateData.isFirstSample(MobilityService.stateData)) {
					  // Average rate since discharge began; it is skipped on the first sample
					  // because the flag is cleared only further down.
					  final float delta = 1000 * 60 * 60 * (StateData.getDischargeStartLevel(MobilityService.stateData) - batteryPct) / (SystemClock.elapsedRealtime() - StateData.getDischargeStartTime(MobilityService.stateData) + 1);
					  // A negative stored minimum is replaced unconditionally; otherwise only a
					  // lower rate replaces it.
					  if (StateData.getMinDischargeRate(MobilityService.stateData) > delta || StateData.getMinDischargeRate(MobilityService.stateData) < 0) {
						  StateData.setMinDischargeRate(MobilityService.stateData, delta);
					  }
					  final long t = (SystemClock.elapsedRealtime() - StateData.getPeriodStartTime(MobilityService.stateData)) + 1;
					  // Periods last 720,000 ms (12 minutes). Once one has passed, its rate may
					  // raise the maximum and a new period starts from this reading; e.g. a 3%
					  // drop over 720,001 ms gives about 15.0.
					  if (t > 1000 * 60 * 12) {
						  final float d = 1000 * 60 * 60 * (StateData.getPeriodStartLevel(MobilityService.stateData) - batteryPct) / t;
						  // As with the minimum, a negative stored maximum is always overwritten.
						  if (StateData.getMaxDischargeRate(MobilityService.stateData) < d || StateData.getMaxDischargeRate(MobilityService.stateData) < 0) {
							  StateData.setMaxDischargeRate(MobilityService.stateData, d);
						  }
						  StateData.setPeriodStartTime(MobilityService.stateData, SystemClock.elapsedRealtime());
						  StateData.setPeriodStartLevel(MobilityService.stateData, batteryPct);
					  }
				  }
				  // end check if this is an extreme minute or 12 minute period
				  StateData.setFirstSample(MobilityService.stateData, false); // make sure it is ready if there is rise
				  StateData.setLastBatteryLevel(MobilityService.stateData, batteryPct); // set terminal...
				  StateData.setLastBatteryTime(MobilityService.stateData, SystemClock.elapsedRealtime());
			  }
			  // A reading above the discharge start level means the battery has risen, so every
			  // start level and time is rebased and the next drop is treated as a first sample.
			  if (batteryPct > StateData.getDischargeStartLevel(MobilityService.stateData)) { // must be increasing
				  StateData.setLastBatteryLevel(MobilityService.stateData, batteryPct);
				  StateData.setPeriodStartLevel(MobilityService.stateData, batteryPct);
				  StateData.setDischargeStartLevel(MobilityService.stateData, batteryPct);
				  StateData.setLastBatteryTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  StateData.setPeriodStartTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  StateData.setDischargeStartTime(MobilityService.stateData, SystemClock.elapsedRealtime());
				  StateData.setFirstSample(MobilityService.stateData, true);
			  }
			  String min = Float.toString(StateData.getMinDischargeRate(MobilityService.stateData));
			  // Each rate is cut to its first four characters, e.g. 15.034 becomes 15.0 and -1.0
			  // stays -1.0.
			  min = min.substring(0, Math.min(4, min.length()));
			  String max = Float.toString(StateData.getMaxDischargeRate(MobilityService.stateData));
			  max = max.substring(0, Math.min(4, max.length()));
			  String avg = Float.toString(StateData.getLastDischargeRate(MobilityService.stateData));
			  avg = avg.substring(0, Math.min(4, avg.length()));
			  // The start level is written in full, followed by the truncated minimum, maximum and
			  // last per-minute rates.
			  MobilityService.getStatusLog().setBatteryLevel(StateData.getDischargeStartLevel(MobilityService.stateData) + " mn:" + min + " mx:" + max + " av:" + avg);
		  }
	}
}
