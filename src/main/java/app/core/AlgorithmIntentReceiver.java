/*
 * Handles the algorithm broadcast. If the service is not running, it starts the service with the
 * algorithm action. Otherwise it runs one pass of the service's main loop directly inside
 * onReceive, on the thread that delivers the broadcast. Any exception from that pass is logged and
 * swallowed, so the receiver itself never throws.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlgorithmIntentReceiver extends BroadcastReceiver {
    
    private static final String TAG="FenronorPD";
    public static final String ALGORITHM_ACTION="fenronor.pd.service.intent.action.ALGORITHM";
    
	@Override
	public void onReceive(final Context context, final Intent intent) {
        
		if( ! MobilityService.serviceRunning ) {
            Log.e( TAG, "Service is down" ) ;
        	final Intent serviceIntent = new Intent();
        	serviceIntent.setAction( AlgorithmIntentReceiver.ALGORITHM_ACTION );
        	serviceIntent.setClassName(context.getPackageName(), "fenronor.pd.service.MobilityService");
            context.startService(serviceIntent);
        } 
        else {
            try {
                MobilityService.mainLoop() ;
            } catch( Exception e ) {
            	e.printStackTrace() ;
                Log.e( TAG, "mainLoop exception : " + e.getMessage() + " --- " + e.toString() ) ;
            }
        }
    }

}
