/*
 * Checks the reports MobilityService sends to the AppServer stub and the effect of the stub's
 * replies. setUp writes a temporary properties file holding the values the stub replies with. It
 * starts the stub on that file, points babyreminder.server at it, marks the battery as discharging
 * and creates the service. Each test forces states or local times, runs mainLoop passes, and polls
 * server.reports() because reports arrive from another thread. A reply takes effect only on a
 * later pass, so the tests keep looping until the value shows up.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import app.core.LocationUpdateListener;
import app.core.ParkingAlgorithm;
import appserver.AppServer;

/** Issue 9: the service's reports reach the app server (stub) and its replies take effect. */
@RunWith(RobolectricTestRunner.class)
public class ServerReportsTest {
	private AppServer server;
	private MobilityService service;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		File settings = File.createTempFile("server", ".properties");
		settings.deleteOnExit();
		try (FileWriter w = new FileWriter(settings)) {
			// These values come back in the replies; the tests assert 250, 900, 120, 300, 30 and
			// 10 from them.
			w.write("parked.active=1\nparked.frequency=10\nparked.distance=250\n"
					+ "keepalive.reportInterval=900\nkeepalive.chargerReportInterval=120\nkeepalive.reportPeriod=300\n"
					+ "keepalive.reportSampleTime=30\nkeepalive.reportMinInterval=10\n");
		}
		server = AppServer.start(0, settings);
		System.setProperty("babyreminder.server", server.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		service = Robolectric.buildService(MobilityService.class).create().get();
	}

	@After
	public void tearDown() {
		// Restores the default zone that loopAt replaced.
		TimeZone.setDefault(zone);
		System.setProperty("babyreminder.server", "http://127.0.0.1:9/");
		server.stop();
	}

	private static void loop(int algorithmState) {
		MobilityService.getNavAlgorithm().initialize(algorithmState, algorithmState, 32.08f, 34.78f, 0, 0, 0, 0, 0, false, 0, 0);
		MobilityService.mainLoop();
	}

	/** Half a minute later, at hour:minute local time, one pass of the main loop. */
	private static void loopAt(int hour, int minute) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		// offset is the target minute of the day minus the current UTC time of day, in ms. For
		// example, 11:50 at 20:00 UTC gives 42600000 - 72000000 = -29400000.
		long offset = (hour * 60 + minute) * 60000L - System.currentTimeMillis() % 86400000L;
		// Adding two days and half a day before the modulo keeps it positive; subtracting half a
		// day then maps the result into -12 h to +12 h. The example gives (-29400000 + 172800000 +
		// 43200000) % 86400000 - 43200000 = -29400000, a zone of UTC-8:10 where local time reads
		// 11:50.
		TimeZone.setDefault(new SimpleTimeZone((int) ((offset + 86400000L * 2 + 43200000L) % 86400000L - 43200000L), "T"));
		loop(0);
	}

	private Map<String, String> awaitReport(Predicate<Map<String, String>> match) throws InterruptedException {
		// Polls up to 400 × 25 ms, about 10 s, and returns the first matching report; on timeout
		// it fails and lists every report seen.
		for (int i = 0; i < 400; i++) {
			for (Map<String, String> r : server.reports())
				if (match.test(r))
					return r;
			Thread.sleep(25);
		}
		throw new AssertionError("no such report in " + server.reports());
	}

	private static Object field(Object o, String name) throws Exception {
		// Reads a private field of ParkingAlgorithm by reflection so reply effects can be checked
		// without accessors.
		Field f = ParkingAlgorithm.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void parkedReplySetsApproachDistance() throws Exception {
		loop(3);
		loop(4);
		Map<String, String> r = awaitReport(m -> "Parked".equals(m.get("type")));
		assertEquals("parking", r.get("topic"));
		assertEquals("report", r.get("task"));
		// The expected value uses the same float-to-microdegree expression as the report rather
		// than a literal.
		assertEquals(String.valueOf((int) (32.08f * 1.0E6)), r.get("lat"));
		assertEquals(String.valueOf((int) (34.78f * 1.0E6)), r.get("long"));
		assertTrue(r.containsKey("parkingPhone") && r.containsKey("messageIndex"));

		// the reply Parked_1_10_250 is read by a following pass
		ParkingAlgorithm algorithm = MobilityService.getNavAlgorithm();
		// Each retry re-forces state 4 and runs one more pass, up to 200 times, until the reply's
		// distance appears.
		for (int i = 0; i < 200 && !field(algorithm, "approachDistance").equals(250); i++) {
			Thread.sleep(25);
			loop(4);
		}
		assertEquals(250, field(algorithm, "approachDistance"));
		assertEquals(true, field(algorithm, "approachEnabled"));
	}

	@Test
	public void keepAliveReplySetsReportIntervals() throws Exception {
		// Only 31 s pass between these two passes, but the local clock moves an hour, from 11:50
		// to 12:50.
		loopAt(11, 50);
		loopAt(12, 50);
		Map<String, String> r = awaitReport(m -> "keepAlive".equals(m.get("task")));
		assertEquals("parking", r.get("topic"));
		assertTrue(r.containsKey("runTime") && r.containsKey("batteryAve") && r.containsKey("parks"));

		// the reply KeepAlive_900_120_300_30_10 is read by a following pass, which saves it
		for (int i = 0; i < 200 && MobilityService.loadInt("mReportInterval", 0) != 900; i++) {
			Thread.sleep(25);
			loopAt(13, i % 60);
		}
		assertEquals(900, MobilityService.loadInt("mReportInterval", 0));
		assertEquals(120, MobilityService.loadInt("mChargerReportInterval", 0));
		assertEquals(300, MobilityService.loadInt("mReportPeriod", 0));
		assertEquals(30, MobilityService.loadInt("mReportSampleTime", 0));
		assertEquals(10, MobilityService.loadInt("mReportMinInterval", 0));
	}

	@Test
	public void trafficReportListsTheSamples() throws Exception {
		// The listener is built directly, so fixes reach the service without LocationManager.
		LocationUpdateListener gps = new LocationUpdateListener(service);
		List<String> fed = new ArrayList<String>();
		// Stops once a traffic report appears or after 60 fixes, each 15 s later and 0.001 degrees
		// further north at 10 m/s.
		for (int i = 0; i < 60 && server.reports().stream().noneMatch(m -> "traffic".equals(m.get("topic"))); i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(32.0 + i / 1000.0);
			fix.setLongitude(34.8);
			fix.setSpeed(10f);
			fix.setAccuracy(5f);
			gps.onLocationChanged(fix);
			loop(1);
			// Records each latitude in the same microdegree form the report uses.
			fed.add(String.valueOf((int) (fix.getLatitude() * 1.0E6)));
			Thread.sleep(10);
		}
		Map<String, String> r = awaitReport(m -> "traffic".equals(m.get("topic")));
		assertEquals("report_multi", r.get("task"));
		// the samples of consecutive passes, oldest first
		List<String> lats = Arrays.asList(r.get("lat").split("_"));
		int first = fed.indexOf(lats.get(0));
		assertTrue(lats.size() > 1 && first >= 0);
		// The reported latitudes must be a contiguous run of the fed ones, oldest first.
		assertEquals(fed.subList(first, first + lats.size()), lats);
		// Every sample reports 10 m/s as 36.0 km/h.
		assertEquals(String.join("_", Collections.nCopies(lats.size(), "36.0")), r.get("speed"));
		assertEquals(lats.size(), r.get("clientTime").split("_").length);
		assertEquals(lats.size(), r.get("accuracy").split("_").length);
	}
}
