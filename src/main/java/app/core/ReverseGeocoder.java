/*
 * Turns a location into an "address line, locality" string with the platform Geocoder, making up
 * to ten attempts, and gives null when nothing is found.
 */
package app.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder {
	
	public static String reverseGeocode(Context context, LatLng loc){
		List<Address> addresses = null;
		String result = null;
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		int tries = 0;
		// Only an IOException, which resets addresses to null, triggers another attempt; an empty
		// list ends the loop.
		while(addresses == null && tries < 10){
			
			try {
				addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if(addresses != null && addresses.size() > 0){
					result = String.format("%s, %s",
				            addresses.get(0).getMaxAddressLineIndex() >= 0 ? addresses.get(0).getAddressLine(0) : "",
				            addresses.get(0).getLocality() != null ? addresses.get(0).getLocality(): "");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				addresses = null;
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Bad coordinates end the attempts at once.
				return result;
			}
			tries++;
			
		}//while
		return result;
	}
}
