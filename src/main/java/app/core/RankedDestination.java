package app.core;

/**
 * A destination with the hour offset (0 to 24) at which predictDestinations found it, or -1 when
 * it was taken from all history.
 */
public class RankedDestination {
	
	public LatLng location = null;
	public int hourOffset = -1;
	
	/**
	 * Stores the values as given; the 0 to 24 range is not checked.
	 */
	public RankedDestination(LatLng loc, int offset){
		location = loc;
		hourOffset = offset;
	}
}
