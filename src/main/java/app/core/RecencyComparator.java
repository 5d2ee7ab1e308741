package app.core;

import java.util.Comparator;

/**
 * Orders places by their last visit, most recent first; a place never visited goes last.
 */
class RecencyComparator implements Comparator {
	// will be sorting by last visit time
	public int compare(Object one, Object two) {
		return compareByTime((ParkingSpot) one, (ParkingSpot) two);
	}
	
	public int compareByTime(ParkingSpot one, ParkingSpot two){
		// Long.MIN_VALUE places never-visited spots after all visited ones.
		long t1 = one.getLastVisit() == null ? Long.MIN_VALUE : one.getLastVisit().getTime();
		long t2 = two.getLastVisit() == null ? Long.MIN_VALUE : two.getLastVisit().getTime();
		//this sorts new to old
		if(t1 > t2){
			return -1;
		} else if(t1 < t2) {
			return 1;
		} else {
			return 0;
		}
	}
}
