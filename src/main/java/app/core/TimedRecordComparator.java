/*
 * Sorts ParkingSpot records so higher total counts come first; compare casts both arguments, so
 * anything else throws ClassCastException.
 */
package app.core;

import java.util.Comparator;

class TimedRecordComparator implements Comparator {
	@Override
	public int compare(Object record1, Object record2) {
		return compareItems((ParkingSpot)record1, (ParkingSpot)record2);
		}
        
        // orders by descending total count
        public int compareItems(ParkingSpot a, ParkingSpot b){
        	// Example: counts 5 and 2 return -1, placing 5 first.
        	if(a.getTotalCount() > b.getTotalCount()){
        		return -1;
        	}else if(a.getTotalCount() < b.getTotalCount()){
        		return 1;
        	}
        	
        	return 0;
        }
        
}
