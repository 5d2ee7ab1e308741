/*
 * Receives location updates and, while holding a partial wake lock so the CPU stays awake, asks
 * the service to read the cell id and then stores the fix's latitude, longitude, accuracy and time
 * in the shared location state.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.PowerManager;

public class LocationUpdater implements LocationListener {

	final MobilityService mobilityService;

	public LocationUpdater(MobilityService serviceParam) {
		mobilityService = serviceParam;
	}

	public void onLocationChanged(Location location) {

		PowerManager locPwrManager = (PowerManager) MobilityService.appContext
				.getSystemService(Context.POWER_SERVICE);
		// A new lock is created on every update, so each acquire here is paired with the release
		// at the end of this method.
		PowerManager.WakeLock locLock = locPwrManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "sample_cell");
		locLock.acquire();
		// The cell id is read even when the location is null; only the storing of the fix is
		// skipped in that case.
		mobilityService.readCellId();
		if (location != null) {

			// store the new fix
			MobilityService.LocationState.setNetLat(
					MobilityService.getLocationState(), location.getLatitude());
			MobilityService.LocationState.setNetLon(
					MobilityService.getLocationState(),
					location.getLongitude());
			MobilityService.LocationState.setNetAccuracy(
					MobilityService.getLocationState(),
					location.getAccuracy());
			MobilityService.LocationState
					.setNetFixTime(MobilityService.getLocationState(),
							location.getTime());
		}
		locLock.release();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

}
