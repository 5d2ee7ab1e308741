/*
 * Counts every GPS status callback in the shared location state and, on satellite status events,
 * recounts the satellites used in the current fix.
 */
package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;

import android.location.GpsSatellite;
import android.location.GpsStatus;

public class GpsStatusListener implements GpsStatus.Listener
{
	final MobilityService service;
	public GpsStatusListener(MobilityService _service) {
		service = _service;
	}
	
	  @Override
	  public void onGpsStatusChanged(int event) {
		  LocationState.setGpsStatusCount(MobilityService.getLocationState(), LocationState.getGpsStatusCount(MobilityService.getLocationState()) + 1); // make sure we are called
		  
		  switch (event) 
		  {
		    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
		      // Other events only bump the callback counter; passing null makes the location
		      // manager return a new status object holding the latest satellite list.
		      GpsStatus status = LocationState.getLocationManager(MobilityService.getLocationState()).getGpsStatus(null);
		      int usedSatellites = 0;
		      for (GpsSatellite gpsSatellite : status.getSatellites()) {
		        if (gpsSatellite.usedInFix()) usedSatellites++;
		      }
		      LocationState.setSatelliteCount(MobilityService.getLocationState(), usedSatellites);
		      break;
		  }
	  }
}
