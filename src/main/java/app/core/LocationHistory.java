package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton keeping the parking spots (168-slot hour-of-week histograms) of DestinationPredictor,
 * saved after each change to a private file, one spot a line:
 * lat;lon;lastVisit millis;histogram comma-separated;label.
 * The lists it hands out are new each call, so callers may sort them.
 */
public class LocationHistory {

	static final String FILE_NAME = "location_history.txt";

	/**
	 * Made on the first getInstance call, which loads the file once per process.
	 */
	private static LocationHistory instance = null;

	private Context context;

	private List<ParkingSpot> spots = new ArrayList<ParkingSpot>();

	private LocationHistory(Context context) {
		// The application context is held, so the singleton keeps no activity alive.
		this.context = context.getApplicationContext();
		load();
	}

	public static synchronized LocationHistory getInstance(Context context) {
		if (instance == null)
			instance = new LocationHistory(context);
		return instance;
	}

	public synchronized boolean isEmpty() {
		return spots.isEmpty();
	}

	public synchronized List<LatLng> getPlaces() {
		List<LatLng> places = new ArrayList<LatLng>();
		for (ParkingSpot s : spots)
			places.add(new LatLng(s.getLatitude(), s.getLongitude()));
		return places;
	}

	public synchronized List<ParkingSpot> getAllHistory() {
		return new ArrayList<ParkingSpot>(spots);
	}

	/**
	 * The recent working-day history: spots with visits on days 0 to 4 whose last visit is less
	 * than a year old.
	 */
	public synchronized List<ParkingSpot> getWeekHistory() {
		List<ParkingSpot> week = new ArrayList<ParkingSpot>();
		long now = System.currentTimeMillis();
		for (ParkingSpot s : spots) {
			// A spot without a last visit is left out.
			if (s.countHoursInDays(0, 23) > 0 && s.getLastVisit() != null
					&& now - s.getLastVisit().getTime() < DestinationPredictor.YEAR_MS)
				week.add(s);
		}
		return week;
	}

	/**
	 * The spot stored at exactly these coordinates (as getPlaces gives them), or null.
	 */
	public synchronized ParkingSpot findSpot(double lat, double lon) {
		for (ParkingSpot s : spots) {
			// Exact comparison holds across save and load, since Double's text form parses back to
			// the same value.
			if (s.getLatitude() == lat && s.getLongitude() == lon)
				return s;
		}
		return null;
	}

	public synchronized void addHistogram(double lat, double lon, int[] histogram, Timestamp ts) {
		spots.add(new ParkingSpot(lat, lon, histogram, ts, null));
		save();
	}

	/**
	 * Stores the histogram and last visit in the spot nearest to the given point, which becomes the
	 * spot's position.
	 */
	public synchronized void updateHistogram(double lat, double lon, int[] histogram, Timestamp ts) {
		LatLng point = new LatLng(lat, lon);
		ParkingSpot nearest = null;
		double min = Double.MAX_VALUE;
		for (ParkingSpot s : spots) {
			double dist = GeoUtils.distanceMeters(point, new LatLng(s.getLatitude(), s.getLongitude()));
			// The first spot is always taken, so any non-empty history has a nearest spot, however
			// far away.
			if (nearest == null || dist < min) {
				min = dist;
				nearest = s;
			}
		}
		// With no spots stored, the histogram is dropped; addHistogram creates spots.
		if (nearest == null)
			return;
		int i = spots.indexOf(nearest);
		Timestamp last = nearest.getLastVisit();
		// The stored visit time only moves forward when both times are known.
		if (last != null && ts != null && last.after(ts))
			ts = last;
		// A new object replaces the old one, keeping its name; lists handed out earlier still hold
		// the old values.
		spots.set(i, new ParkingSpot(lat, lon, histogram, ts, nearest.getName()));
		save();
	}

	/**
	 * Names the spot stored at exactly these coordinates.
	 */
	public synchronized void setLabel(double lat, double lon, String label) {
		ParkingSpot s = findSpot(lat, lon);
		if (s == null)
			return;
		// Changed in place, so spot objects in lists handed out earlier show the new label too.
		s.setName(label);
		save();
	}

	private void load() {
		spots.clear();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(FILE_NAME), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// The limit of 5 keeps a label containing ';' whole in the last field.
					String[] v = line.split(";", 5);
					// Lines with fewer than four fields are skipped.
					if (v.length < 4)
						continue;
					String[] counts = v[3].split(",");
					// 24 * 7 = 168 slots; a shorter list leaves zeros at the end, a longer one is
					// cut.
					int[] histogram = new int[24 * 7];
					for (int i = 0; i < counts.length && i < histogram.length; i++)
						histogram[i] = Integer.parseInt(counts[i]);
					// An empty field, written for a spot without a visit, reads back as null.
					Timestamp ts = v[2].length() > 0 ? new Timestamp(Long.parseLong(v[2])) : null;
					String name = v.length > 4 && v[4].length() > 0 ? v[4] : null;
					spots.add(new ParkingSpot(Double.parseDouble(v[0]), Double.parseDouble(v[1]), histogram, ts, name));
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// no history yet
		} catch (Exception e) {
			if ((MobilityService.debugFlags & MobilityService.FLAG_LOG) > 0)
				Log.e("LocationHistory", "load failed " + e);
		}
	}

	private void save() {
		StringBuilder sb = new StringBuilder();
		for (ParkingSpot s : spots) {
			sb.append(s.getLatitude()).append(';').append(s.getLongitude()).append(';');
			if (s.getLastVisit() != null)
				sb.append(s.getLastVisit().getTime());
			sb.append(';');
			int[] h = s.getHistogram();
			for (int i = 0; i < h.length; i++)
				sb.append(i > 0 ? "," : "").append(h[i]);
			sb.append(';');
			if (s.getName() != null)
				sb.append(s.getName().replace('\n', ' '));
			sb.append('\n');
		}
		try {
			// MODE_PRIVATE replaces the file, so every save rewrites the whole list.
			FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			try {
				out.write(sb.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			if ((MobilityService.debugFlags & MobilityService.FLAG_LOG) > 0)
				Log.e("LocationHistory", "save failed " + e);
		}
	}
}
