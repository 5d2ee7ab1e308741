package app.core;

import java.util.Comparator;

/**
 * Orders places by their visits in the hour-of-week slot range (countRange, wrapping past the end
 * of the week), highest first.
 */
class SlotRangeComparator implements Comparator {
	// will be sorting by visit count within a slot range
	private int startSlot = 0;
	private int endSlot = 0;
	
	SlotRangeComparator(int start, int end){
		startSlot = start;
		endSlot = end;
	}
	
	/**
	 * Raw Comparator: anything other than a ParkingSpot throws ClassCastException.
	 */
	public int compare(Object one, Object two) {
		return compareByRange((ParkingSpot) one, (ParkingSpot) two);
	}
	
	public int compareByRange(ParkingSpot one, ParkingSpot two){
		//this sorts high to low
		if(one.countRange(startSlot, endSlot) > two.countRange(startSlot, endSlot)){
			return -1;
		} else if(one.countRange(startSlot, endSlot) < two.countRange(startSlot, endSlot)) {
			return 1;
		} else {
			// Equal counts give 0, so a stable sort such as Collections.sort keeps their earlier
			// order.
			return 0;
		}
	}
}
