/*
 * Runs a whole drive and park through the real listeners and the alarm. park sets the wall clock
 * to the given hour, plugs in the charger and starts MobilityService with a 6 to 10 baby reminder
 * window. It then feeds 120 s of driving and unplugs the charger, and feeds 120 s of walking. It
 * checks that states 1 and 2 were seen and that the algorithm ends in state 3 with the car
 * latitude locked, then returns notification 5. run produces 5 Hz accelerometer samples and 1 Hz
 * GPS fixes, fires the scheduled alarm each loopIntervalSeconds, and records the states seen.
 * Because lat and sinceAlarm are fields, a later run continues where park stopped.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.fenronor.service.babyreminder.R;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import app.core.GeneralDataStore;
import appserver.AppServer;

/** Issue 8: a drive on the charger, then a parking with steps, through the listeners and the alarm receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.core", "fenronor.pd.service"}, shadows = ParkingReminderTest.LegacyGpsStatus.class)
public class ParkingReminderTest {
	/** The app targets SDK 19, where GpsStatus listeners are still accepted; Robolectric's SDK 35 refuses them. */
	@Implements(LocationManager.class)
	public static class LegacyGpsStatus extends ShadowLocationManager {
		/**
		 * Accepts the listener without keeping it, so the service never gets GpsStatus callbacks.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	private AppServer server;
	private Application app;
	private Sensor accel;
	// States the algorithm reported after each alarm pass.
	private final Set<Integer> states = new HashSet<Integer>();
	// Elapsed realtime of the first alarm pass that saw each state; putIfAbsent keeps the
	// earliest.
	private final Map<Integer, Long> firstSeen = new HashMap<Integer, Long>();
	// Current fix latitude; run moves it, and park compares the locked car latitude against it.
	private double lat = 32.08;
	// Simulated seconds since the last alarm; it carries over between run calls so the interval
	// stays regular.
	private int sinceAlarm;

	@Before
	public void setUp() throws Exception {
		server = AppServer.start(0, new File("stubs/appserver/server.properties"));
		System.setProperty("babyreminder.server", server.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		// A null instance makes GeneralDataStore load afresh instead of reusing an earlier test's
		// state.
		ReflectionHelpers.setStaticField(GeneralDataStore.class, "instance", null);	// no saved state from an earlier test
		app = RuntimeEnvironment.getApplication();
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must be registered before the service is created so the service can find an
		// accelerometer and listen to it.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accel);
	}

	@After
	public void tearDown() {
		System.setProperty("babyreminder.server", "http://127.0.0.1:9/");
		server.stop();
	}

	private Notification park(int hour) throws Exception {
		Calendar cal = Calendar.getInstance();
		// Sets the wall clock to hour:00, where the 6 to 10 window decides whether the baby
		// notification appears.
		cal.set(2024, Calendar.MAY, 6, hour, 0, 0);
		SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
		charger(BatteryManager.BATTERY_STATUS_CHARGING);
		Intent reminder = new Intent("fenronor.pd.service.SET_PARKING_REMINDER")
				.putExtra("ShowBabyNotification", true).putExtra("start_hour", 6).putExtra("end_hour", 10);
		Robolectric.buildService(MobilityService.class, reminder).create().startCommand(0, 1);

		// At 12 m/s each second moves lat north by 12/111120, about 1.08e-4 degrees, using 111120
		// m per degree of latitude.
		run(120, 0.6f, 12.0);	// road vibration and fast moving fixes, on the charger
		assertTrue(states.contains(1));
		charger(BatteryManager.BATTERY_STATUS_DISCHARGING);
		// At 0.5 m/s lat only swings by 1e-6 each second, so the fixes stay in one place.
		run(120, 2.5f, 0.5);	// steps, fixes at walking pace in one place
		assertTrue(states.contains(2));
		assertEquals(3, MobilityService.getNavAlgorithm().getState());
		// The 1e-6 swing is well inside the 1e-5 tolerance.
		assertEquals(lat, MobilityService.getNavAlgorithm().getCarLatitude(), 1e-5);	// spot locked from the fixes
		// Null when the service posted no notification 5.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
	}

	private void charger(int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", status).putExtra("level", 80).putExtra("scale", 100));
		ShadowLooper.idleMainLooper();
	}

	/** Feeds seconds of 5 Hz accelerometer samples swinging by amp and 1 Hz GPS fixes; fires the alarm on its interval. */
	private void run(int seconds, float amp, double speed) throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		for (int s = 0; s < seconds; s++) {
			for (int i = 0; i < 5; i++) {
				SystemClock.sleep(200);
				// z alternates around gravity; amp 0.6 gives 10.4 and 9.2, and amp 2.5 gives 12.3
				// and 7.3.
				float z = 9.8f + (i % 2 == 0 ? amp : -amp);
				shadowOf(sensors).sendSensorEventToListeners(
						SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, z}).build());
			}
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// Above 2 m/s the position moves speed metres north each second; otherwise it swings
			// in place.
			lat += speed > 2 ? speed / 111120.0 : (s % 2 == 0 ? 1e-6 : -1e-6);
			fix.setLatitude(lat);
			fix.setLongitude(34.78);
			fix.setSpeed((float) speed);
			fix.setAccuracy(8);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
			if (!gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())	// only while the app asks for GPS
				gps.simulateLocation(fix);
			ShadowLooper.idleMainLooper();
			if (++sinceAlarm >= MobilityService.loopIntervalSeconds) {
				sinceAlarm = 0;
				// Fires the PendingIntent of the next scheduled alarm, then idles the looper so
				// the pass completes before its state is read.
				shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
				ShadowLooper.idleMainLooper();
				states.add(MobilityService.getNavAlgorithm().getState());
				firstSeen.putIfAbsent(MobilityService.getNavAlgorithm().getState(), SystemClock.elapsedRealtime());
			}
		}
	}

	@Test
	public void parkingInsideHoursShowsBabyReminder() throws Exception {
		// Hour 8 is inside the 6 to 10 window.
		Notification n = park(8);
		assertEquals(R.drawable.baby, n.icon);
		assertEquals(app.getString(R.string.babyparking), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.babyparkingstart), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The sound URI ends with the raw resource id of babysound.
		assertTrue(n.sound.toString().endsWith("/" + R.raw.babysound));
		assertEquals("BABY_NOTIFICATION_PRESSED", shadowOf(n.contentIntent).getSavedIntent().getAction());
		// Waits up to 200 × 25 ms, about 5 s, for the stub to record its first event.
		for (int i = 0; i < 200 && server.events().isEmpty(); i++)
			Thread.sleep(25);
		assertEquals("BabyMinder notification shown", server.events().get(0).get("type"));
	}

	@Test
	public void eachParkedStateCountsItsOwnTime() throws Exception {
		park(8);
		// 300 more seconds of walking give the state after the lock time to appear.
		run(300, 2.5f, 0.5);
		// the locked spot is held 3 minutes from the lock, not from the maybe-parked start
		assertTrue(firstSeen.get(5) - firstSeen.get(3) >= 180000);
		long nearCar = (SystemClock.elapsedRealtime() - firstSeen.get(5)) / 1000;
		// firstSeen is recorded only on alarm passes, so the comparison allows one interval plus a
		// second of slack.
		assertEquals(nearCar, MobilityService.getNavAlgorithm().getStateElapsedSec(), MobilityService.loopIntervalSeconds + 1);
	}

	@Test
	public void parkingOutsideHoursShowsNone() throws Exception {
		// Hour 20 is outside the 6 to 10 window, so no notification 5 is posted.
		assertNull(park(20));
	}
}
