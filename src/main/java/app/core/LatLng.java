/*
 * Mutable latitude/longitude pair in degrees; the public fields and the getters and setters read
 * and write the same values.
 */
package app.core;

public class LatLng {
	public double latitude;
	public double longitude;
	
	public LatLng(double lat, double longt){
		latitude = lat;
		longitude = longt;
	}
	
	public double getLatitude(){
		return latitude;
	}
	public double getLongitude(){
		return longitude;
	}
	public void setLatitude(double val){
		latitude = val;
	}
	public void setLongitude(double val){
		longitude = val;
	}
}
