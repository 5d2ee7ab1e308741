package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Places the car was parked at, each with the hours and week days it was parked there and how long
 * the parkings lasted. Kept in ParkingDataStore's file.
 */
public class ParkingSpots {

	private static final int HOURS_PER_DAY = 24;
	private static final int DAYS_PER_WEEK = 7;
	private static final int MAX_LENGTH_SLOTS = 10;
	// a parking this close to a known spot counts for that spot
	private static final double SPOT_RADIUS_METERS = 100;
	/**
	 * One hour per length slot.
	 */
	private static final long LENGTH_SLOT_MILLIS = 3600000L;

	public static class ParkingSpot {
		public float lat;
		public float lon;
		public long startTime;
		public int startHour;
		public int totalParkings;
		public int[] days = new int[DAYS_PER_WEEK];
		// lengths[i] counts parkings of i hours; the last slot takes all longer ones
		public int[] lengths = new int[MAX_LENGTH_SLOTS];
		public int[] hours = new int[HOURS_PER_DAY];
	}

	private final ParkingDataStore dataStore = new ParkingDataStore();
	private final ArrayList<ParkingSpot> spots = new ArrayList<ParkingSpot>();

	public ParkingSpots(Context context) {
		dataStore.loadFromFile();
		// Spots are identified by list position, which the stored current index refers to, so the
		// order must not change.
		int count = dataStore.getParkingPlaceCounter();
		for (int i = 0; i < count; i++)
			spots.add(dataStore.loadSpot(i, new ParkingSpot()));
	}

	// index of the nearest spot within SPOT_RADIUS_METERS, -1 if none
	private int findNearest(float lat, float lon) {
		LatLng here = new LatLng(lat, lon);
		int nearest = -1;
		// Starting at the radius means a spot farther than 100 m is never chosen; with equal
		// distances the later spot wins.
		double best = SPOT_RADIUS_METERS;
		for (int i = 0; i < spots.size(); i++) {
			double d = GeoUtils.distanceMeters(here, new LatLng(spots.get(i).lat, spots.get(i).lon));
			if (d <= best) {
				best = d;
				nearest = i;
			}
		}
		return nearest;
	}

	public void addParkedSpot(float lat, float lon) {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		int index = findNearest(lat, lon);
		ParkingSpot spot;
		if (index < 0) {
			spot = new ParkingSpot();
			spot.lat = lat;
			spot.lon = lon;
			spots.add(spot);
			index = spots.size() - 1;
			// The counter grows with the list so the new index is saved and loaded back.
			dataStore.setParkingPlaceCounter(spots.size());
		} else {
			spot = spots.get(index);
		}
		// Overwritten with each parking at this spot.
		spot.startTime = now;
		spot.startHour = hour;
		spot.totalParkings++;
		spot.hours[hour]++;
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so index 0 is Sunday and 6 Saturday.
		spot.days[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]++;

		dataStore.setCurrentParkingIndex(index);
		dataStore.setCurrentParkingStartTime(now);
		dataStore.setCurrentParkingStartHour(hour);
		dataStore.setParkingDetected(true);
		dataStore.saveSpot(spot, index);
		dataStore.saveToFile();
	}

	// the car left: count the length of the current parking at its spot
	public void flush() {
		// Without a detected parking nothing happens, so a second call does not count the parking
		// twice.
		if (!dataStore.isParkingDetected())
			return;
		int index = dataStore.getCurrentParkingIndex();
		ParkingSpot spot = spots.get(index);
		long length = System.currentTimeMillis() - dataStore.getCurrentParkingStartTime();
		// 2.5 hours (9,000,000 ms) gives slot 2, 12 hours slot 9, and a negative length, as after
		// a clock change, slot 0.
		int slot = (int) Math.min(Math.max(length, 0) / LENGTH_SLOT_MILLIS, MAX_LENGTH_SLOTS - 1);
		spot.lengths[slot]++;

		dataStore.setParkingDetected(false);
		dataStore.saveSpot(spot, index);
		dataStore.saveToFile();
	}
}
