/*
 * Pairs a LatLng location with a Timestamp; both fields are public and can be changed.
 */
package app.core;

import java.sql.Timestamp;

public class TimedLocation {
	   public LatLng location;
	   public Timestamp time;
	   
	   public TimedLocation(LatLng loc, Timestamp currTime){
		   location = loc;
		   time     = currTime;
	   }
	  

}
