package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ListView;

import appserver.AppServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class DestinationPredictionTest {
	private AppServer server;
	private String oldServer;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port. Its URL then goes into the fetcher's property, and the old
		// value is kept for tearDown.
		server = AppServer.start(0, new File("stubs/appserver/server.properties"));
		oldServer = System.setProperty(ServerFetcher.SERVER_PROPERTY, server.baseUrl());
		// The singletons are dropped so each test builds them against this server.
		clear(DestinationPredictor.class);
		clear(LocationHistory.class);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		if (oldServer != null)
			System.setProperty(ServerFetcher.SERVER_PROPERTY, oldServer);
		else
			System.clearProperty(ServerFetcher.SERVER_PROPERTY);
		clear(DestinationPredictor.class);
		clear(LocationHistory.class);
	}

	/**
	 * Nulls the static field named "instance", and throws if the class has none.
	 */
	private static void clear(Class<?> c) throws Exception {
		Field f = c.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The most recent Monday before now at the given hour and minute. */
	private static Timestamp monday(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// One day back first: on a Monday this still gives last week's Monday, so the time is
		// always past.
		c.add(Calendar.DAY_OF_MONTH, -1);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			c.add(Calendar.DAY_OF_MONTH, -1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Coordinates are in millionths of a degree: 31000000 is 31.0°. Opening the stream sends the
	 * request, and the reply is unread.
	 */
	private void report(String user, String type, int lat, int lon, Timestamp ts) throws Exception {
		String q = "topic=parking&task=report&user=" + user + "&type=" + type + "&lat=" + lat + "&long=" + lon
				+ "&clientTime=" + ts;
		InputStream in = new URL(server.baseUrl() + "php/services/p_f_ed.php?params=" + ParamEncoder.encode(q)).openStream();
		in.close();
	}

	@Test
	public void ranksHistoryFromServerAndParkingEvents() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// spot A at 08:xx on Mondays (two reports 300 m apart merge), spot B at 18:00
		report("u1", "Parked", 32100000, 34800000, monday(8, 10));
		report("u1", "Parked", 32102700, 34800000, monday(8, 40));
		report("u1", "Parked", 32200000, 34900000, monday(18, 0));
		// Neither a Departed report nor another user's report makes a place, hence 2 below.
		report("u1", "Departed", 31500000, 34500000, monday(8, 0));
		report("u2", "Parked", 31600000, 34600000, monday(8, 0));

		DestinationPredictor dp = DestinationPredictor.getInstance("u1", ctx);
		assertEquals(2, LocationHistory.getInstance(ctx).getPlaces().size());
		// a new spot C at 09:00, and a visit 500 m from B
		dp.addParkingEvent(31000000, 35000000, monday(9, 0), ctx);
		// 4500 millionths of a degree, about 500 m, still counts as B: B has 2 visits after the
		// restart.
		dp.addParkingEvent(32204500, 34900000, monday(18, 30), ctx);
		LatLng a = LocationHistory.getInstance(ctx).getPlaces().get(0);
		dp.saveLocationLabel(a, "Home St 1", ctx);

		// the history survives a restart
		clear(LocationHistory.class);
		List<ParkingSpot> all = LocationHistory.getInstance(ctx).getAllHistory();
		assertEquals(3, all.size());
		// Places keep their first-seen order: A, B, C.
		assertEquals("Home St 1", all.get(0).getName());
		assertEquals(2, all.get(1).getTotalCount());

		// Monday 08:30: the window 07:00-10:59 puts A (2 visits) before C (1) before B (0)
		List<ParkingSpot2> ranked = dp.getRankedDestinations(monday(8, 30), ctx);
		assertEquals("Home St 1", ranked.get(0).getAddress());
		assertEquals(1, ranked.get(0).getType());
		assertEquals(2, ranked.get(0).getGrade());
		assertEquals(31.0, ranked.get(1).getLocation().getLatitude(), 1e-9);
		assertEquals(1, ranked.get(1).getGrade());
		assertEquals(0, ranked.get(2).getGrade());
		assertTrue(!ranked.get(0).isOld());

		// Only A is predicted for this time.
		List<PredictedDestination> next = dp.getPredictions(monday(8, 30), ctx);
		assertEquals(1, next.size());
		assertEquals(a.getLatitude(), next.get(0).location.getLatitude(), 1e-9);
	}

	/** A geocoder that knows one address, with its single address line at index 0. */
	@Implements(Geocoder.class)
	public static class OneLineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "Home St 1");
			address.setLocality("Tel Aviv");
			return Arrays.asList(address);
		}
	}

	@Test
	@Config(shadows = OneLineGeocoder.class)
	public void addressShowsStreetAndCity() {
		// The address line and the locality are joined with ", ".
		assertEquals("Home St 1, Tel Aviv", ReverseGeocoder.reverseGeocode(RuntimeEnvironment.getApplication(), new LatLng(32.08, 34.78)));
	}

	@Test
	public void navigationListStartsChosenRow() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
		i.putExtra("commands", new String[] { "waze://?ll=32.1,34.8&navigate=yes", "google.navigation:q=32.2,34.9&mode=w" });
		i.putExtra("address", new String[] { "Home St 1", "Work Rd 2" });
		i.putExtra("actions", new String[] { "android.intent.action.VIEW", "android.intent.action.VIEW" });
		i.putExtra("debug", new String[] { "", "" });
		i.putExtra("time", System.currentTimeMillis());
		NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, i).setup().get();
		ListView list = activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("google.navigation:q=32.2,34.9&mode=w", started.getDataString());
		assertTrue(activity.isFinishing());
	}
}
