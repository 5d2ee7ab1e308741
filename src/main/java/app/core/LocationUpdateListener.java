/*
 * Copies accepted location fixes into the shared location state and the status log, stamping each
 * one with the elapsed-realtime clock. The provider enable, disable and status callbacks do
 * nothing.
 */
package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

public class LocationUpdateListener implements LocationListener
{
	final MobilityService service;
	public LocationUpdateListener(MobilityService _service) {
		service = _service;
	}
	@Override
    public void onLocationChanged(Location location) {
		// A fix with latitude or longitude exactly 0.0, or with a NaN latitude, is dropped and
		// leaves the previous position untouched.
		if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && 
			!Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLatitude())) {
			LocationState.setLastLat(MobilityService.getLocationState(), location.getLatitude());
			LocationState.setLastLon(MobilityService.getLocationState(), location.getLongitude());
			LocationState.setSpeed(MobilityService.getLocationState(), location.getSpeed());
			// Bearing, altitude and accuracy are zeroed first so a fix that lacks one of them does
			// not keep the value from an earlier fix.
			LocationState.setBearing(MobilityService.getLocationState(), 0.0f);
			LocationState.setAltitude(MobilityService.getLocationState(), 0.0);
			LocationState.setFixAccuracy(MobilityService.getLocationState(), 0.0f);
    		if (location.hasBearing()) LocationState.setBearing(MobilityService.getLocationState(), location.getBearing()); 
    		if (location.hasAltitude()) LocationState.setAltitude(MobilityService.getLocationState(), location.getAltitude());
    		if (location.hasAccuracy()) LocationState.setFixAccuracy(MobilityService.getLocationState(), location.getAccuracy()); 
    		MobilityService.getStatusLog().setGpsSensor(LocationState.getLastLat(MobilityService.getLocationState()), 
    				LocationState.getLastLon(MobilityService.getLocationState()), LocationState.getSpeed(MobilityService.getLocationState()));
    		// Uses time since boot rather than wall-clock time, so the stamp is unaffected by
    		// clock changes and can be compared with other elapsedRealtime readings.
    		LocationState.setGpsFixTime(MobilityService.getLocationState(), SystemClock.elapsedRealtime());
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
