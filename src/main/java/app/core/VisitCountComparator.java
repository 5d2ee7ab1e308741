package app.core;

import java.util.Comparator;

/**
 * A raw Comparator. Elements that are not ParkingSpot instances throw ClassCastException.
 */
class VisitCountComparator implements Comparator {
	// will be sorting by visit count
	public int compare(Object one, Object two) {
		// compares two places by their visit count
		return compareByCount((ParkingSpot) one, (ParkingSpot) two);
	}
	
	public int compareByCount(ParkingSpot one, ParkingSpot two){
		//this sorts high to low
		if(one.getTotalCount() > two.getTotalCount()){
			return -1;
		} else if(one.getTotalCount() < two.getTotalCount()) {
			return 1;
		} else {
			return 0;
		}
	}
}
