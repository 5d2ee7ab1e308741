package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records a Bluetooth connection and tells the navigation algorithm when the car's device is
 * connected.
 */
public class BtConnectReceiver extends BroadcastReceiver
{
	final MobilityService service;
	public BtConnectReceiver(MobilityService _service) {
		service = _service;
	}
	@Override
    public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// the name is not known before the device was discovered once
			String name = device.getName() != null ? device.getName() : device.getAddress();
			// The name, or the address when no name is known, is what the disconnect receiver
			// compares against to clear the connected state.
			MobilityService.setCurrentBtName(service, name);
			// Time of the last connection, in milliseconds since the epoch.
			MobilityService.setBtTimestamp(service, System.currentTimeMillis());
			// read by the main loop as "car Bluetooth connected"
			LocationState.setCarBtConnected(MobilityService.getLocationState(), MobilityService.isCarBtDevice(service, name));
		}
	}
}
