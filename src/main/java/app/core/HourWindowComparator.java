package app.core;

import java.util.Comparator;

/**
 * Orders places by the visits returned by countHoursInDays over the given hour window, highest
 * first.
 */
class HourWindowComparator implements Comparator {
	// will be sorting by visit count within an hour window
	private int startHour = 0;
	private int endHour = 0;
	
	HourWindowComparator(int start, int end){
		startHour = start;
		endHour = end;
	}
	
	public int compare(Object one, Object two) {
		// compares two places by their visit count
		return compareByWindow((ParkingSpot) one, (ParkingSpot) two);
	}
	
	public int compareByWindow(ParkingSpot one, ParkingSpot two){
		//this sorts high to low
		if(one.countHoursInDays(startHour, endHour) > two.countHoursInDays(startHour, endHour)){
			return -1;
		} else if(one.countHoursInDays(startHour, endHour) < two.countHoursInDays(startHour, endHour)) {
			return 1;
		} else {
			return 0;
		}
	}
}
