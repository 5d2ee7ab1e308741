package app.core;

import java.util.HashMap;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;
import fenronor.pd.service.MobilityService.StateData;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Counts each ended Bluetooth connection per device, and those that ended while driving or just
 * stopped, which is how the car's device is learned.
 */
public class BtDisconnectReceiver extends BroadcastReceiver
{
	final MobilityService service;
	public BtDisconnectReceiver(MobilityService _service) {
		service = _service;
	}
	@Override
    public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Same fallback as on connect, so a device gets the same key in both receivers.
			String name = device.getName() != null ? device.getName() : device.getAddress();
			MobilityService.setPreviousBtName(service, name);
			MobilityService.setLastBtEventTime(service, System.currentTimeMillis());

			// new arrays: a restored car device shares one array between both maps
			HashMap<String, long[]> totals = MobilityService.getBtTotals(service);
			// A device seen for the first time starts at 0, so its first disconnect stores 1.
			long total = totals.containsKey(name) ? totals.get(name)[0] : 0L;
			totals.put(name, new long[] { total + 1 });
			// algorithm state 1 driving, 2 maybe parked
			int state = StateData.getAlgorithmState(MobilityService.stateData);
			// Only disconnects while driving or just stopped count towards the car's device; the
			// total above counts all.
			if (state == ParkingAlgorithm.STATE_ACTIVE || state == ParkingAlgorithm.STATE_MAYBE_PARKED) {
				HashMap<String, long[]> counts = MobilityService.getBtCounts(service);
				long count = counts.containsKey(name) ? counts.get(name)[0] : 0L;
				counts.put(name, new long[] { count + 1 });
				// Remembered as the device of the most recent possible parking.
				MobilityService.setLastParkedBt(service, name);
			}

			// Only the device recorded as connected clears the car state; another device
			// disconnecting leaves it set.
			if (name.equals(MobilityService.getCurrentBtName(service))) {
				MobilityService.setCurrentBtName(service, "");
				LocationState.setCarBtConnected(MobilityService.getLocationState(), false);
				MobilityService.setBtStatus("none");
			}
		}
	}
}
