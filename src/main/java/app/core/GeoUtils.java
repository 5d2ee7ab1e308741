package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

public class GeoUtils {
	
	/**
	 * Compute great-circle distance in meters between two locations.
	 */
	public static double distanceMeters(LatLng start, LatLng end) {
		// Degrees are converted to radians.
		double lat1 = start.getLatitude() / 180.0 * Math.PI;
		double lat2 = end.getLatitude() / 180.0 * Math.PI;
		double lon1 = start.getLongitude() / 180.0 * Math.PI;
		double lon2 = end.getLongitude() / 180.0 * Math.PI;

		// The spherical law of cosines with an earth radius of 6,371,000 m. For example, 1 degree
		// of latitude comes to about 111,195 m.
		// Rounding can push the cosine of two equal points just past 1, where acos gives NaN.
		return StrictMath.abs(Math.acos(Math.min(1.0, Math.sin(lat1)
				* Math.sin(lat2) + Math.cos(lat1 )* Math.cos(lat2) * Math.cos(lon2 - lon1))) * 6371000);
	}
	
	/**
	 * Polls for internet connectivity once a second until connected or the timeout expires.
	 * 
	 * @param context
	 * @param timeout timeout in milliseconds
	 * @return true if connected
	 */
	public static Boolean checkConnectivity(Context context,
			int timeout) {
		// The deadline is measured on the elapsed-realtime clock, which deep sleep does not pause.
		long now = SystemClock.elapsedRealtime();
		boolean isConnected = false;
		// Always polls at least once, even when timeout is 0 or negative.
		do {
			if (isConnected)
				return true;
			
		    try {
		    	ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				isConnected = ((netInfo != null) && netInfo.isAvailable() && netInfo.isConnected());
		    }
		    catch (Exception e) 
		    {
		        System.out.println("CheckConnectivity Exception: " + e.getMessage());
		        isConnected = false;
			   	MobilityService.exceptionCount++;
			   	MobilityService.lastException = "CheckConnectivity";
		    }

			if (!isConnected) {
				// sleep 1 sec and try again
				SystemClock.sleep(1000);
				if ((MobilityService.debugFlags & MobilityService.DEBUG_LOG)>0)
					Log.i("connect THREAD:"," retrying poll connection");
			} 
		} while (SystemClock.elapsedRealtime() <= now + timeout);

		return(isConnected);
	}
}
