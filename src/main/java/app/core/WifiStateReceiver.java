/*
 * Mirrors Wi-Fi connection changes into the shared location state and the navigation algorithm.
 * Only network state change broadcasts are handled: CONNECTED sets both flags true and
 * DISCONNECTED sets both false.
 */
package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiStateReceiver extends BroadcastReceiver
{
	final MobilityService service;
	public WifiStateReceiver(MobilityService _service) {
		service = _service;
	}
	@Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
    		final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
    		// Intermediate states such as connecting leave both flags unchanged.
    		if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
    			LocationState.setWifiConnected(MobilityService.getLocationState(), true); // we have connected
    			MobilityService.getNavAlgorithm().setWifiState(true);
    		}
    		if(networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
    			LocationState.setWifiConnected(MobilityService.getLocationState(), false); // we have disconnected    			
    			MobilityService.getNavAlgorithm().setWifiState(false);
    		}
    	}
	}
}
