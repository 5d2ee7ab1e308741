package app.core;

import java.util.Comparator;

/**
 * Orders places by their visits on the working days (days 0 to 4, any hour), highest first.
 */
class WeekHistComparator implements Comparator {
	// will be sorting by working day visit count
	public int compare(Object one, Object two) {
		return compareByWeek((ParkingSpot) one, (ParkingSpot) two);
	}
	
	/**
	 * Equal counts give 0, so a stable sort keeps their order. Each count is computed twice per
	 * call.
	 */
	public int compareByWeek(ParkingSpot one, ParkingSpot two){
		//this sorts high to low
		if(one.countHoursInDays(0, 23) > two.countHoursInDays(0, 23)){
			return -1;
		} else if(one.countHoursInDays(0, 23) < two.countHoursInDays(0, 23)) {
			return 1;
		} else {
			return 0;
		}
	}
}
