/*
 * Robolectric tests run MobilityService with the speed camera feature on, then check the toast
 * sign, the alert sound, the event reaching the AppServer stub, and the notification icon that
 * changes with the charger. setUp first clears static state that earlier tests leave behind. It
 * then starts the stub, points ServerFetcher's property at it, makes a charging battery broadcast
 * sticky, and sends ACTIVATE_SPEEDCAM with a camera file to a newly created service. The tests
 * feed locations through the shadow LocationManager and drive the service with ALGORITHM intents.
 * tearDown switches the feature off before the stub stops.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fenronor.pd.service.MobilityService;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;
import fenronor.pd.service.ParkingReminderTest;

/**
 * LegacyGpsStatus accepts GpsStatus listener calls, which Robolectric's LocationManager would
 * otherwise refuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParkingReminderTest.LegacyGpsStatus.class)
public class SpeedCameraAlertTest {
	private MobilityService service;
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks go to an executor that discards them, so no AsyncTask background work runs
		// during a test.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		// Restored to false in tearDown so it does not carry into other test classes.
		MobilityService.reportsDisabled = true;
		SpeedCameraAlerter.mediaPlayer = null;	// sound of an earlier test
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ReflectionHelpers.setStaticField(MobilityService.class, "lastGpsRetry", 0L);	// network retry time of an earlier test
		ReflectionHelpers.setStaticField(GeneralDataStore.class, "instance", null);	// saved state of an earlier test
		// Reads its reply settings from the stub properties file; events the service sends can
		// later be read through server.events().
		server = AppServer.start(0, new File("stubs/appserver/server.properties"));
		System.setProperty(ServerFetcher.SERVER_PROPERTY, server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		// The battery must read as charging before the service is created: driveAt drives on the
		// charger, and the notification test expects the normal icon first.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
		service = Robolectric.buildService(MobilityService.class).create().get();
		// Start id 1 turns the feature on with the camera file; tearDown sends the matching off
		// command.
		service.onStartCommand(new Intent("fenronor.pd.service.ACTIVATE_SPEEDCAM")
				.putExtra("isOn", true).putExtra("fileName", "speed_cameras.cmp"), 0, 1);
	}

	@After
	public void tearDown() {
		service.onStartCommand(new Intent("fenronor.pd.service.ACTIVATE_SPEEDCAM").putExtra("isOn", false), 0, 2);
		// The property is moved to a local address before the stub stops, so later requests do not
		// go to a stopped server.
		System.setProperty(ServerFetcher.SERVER_PROPERTY, "http://127.0.0.1:9/");
		server.stop();
		MobilityService.reportsDisabled = false;
	}

	/** Driving on the charger: a network fix near the app's 50 km/h camera turns GPS on, then a GPS fix heading north 330 m south of it. */
	private void driveAt(float metersPerSecond) {
		// Resets the shared algorithm to state 1 with its car position at 0,0 before the fixes
		// arrive.
		MobilityService.getNavAlgorithm().initialize(1, 1, 0f, 0f, 0, 0, 0, 0, 0, false, 0, 0);
		// Moves the shadow clock 31 seconds past setUp before the first tick.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		tick();
		simulate(LocationManager.NETWORK_PROVIDER, 32.07, 34.78, 0f);
		tick();
		// 0.007 degrees north of the network fix, with bearing 0 from simulate, so the car heads
		// north towards the camera.
		simulate(LocationManager.GPS_PROVIDER, 32.077, 34.78, metersPerSecond);
		tick();
	}

	/**
	 * Builds a fix with 10 m accuracy and bearing 0, stamped with both the wall clock and elapsed
	 * realtime. Idling the main looper delivers it to the service's listeners before the next
	 * tick.
	 */
	private void simulate(String provider, double lat, double lon, float speed) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10f);
		location.setBearing(0f);
		location.setSpeed(speed);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	private void tick() {
		// Each tick is one pass of the service's algorithm, started through its intent handler.
		service.onStartCommand(new Intent("fenronor.pd.service.intent.action.ALGORITHM"), 0, 3);
	}

	@Test
	public void alertWhenApproachingCameraAboveLimit() throws Exception {
		driveAt(20f); // 72 km/h towards a 50 camera
		// The alert toast's custom view is a LinearLayout whose first child shows the camera sign.
		LinearLayout sign = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertEquals(drawable("poi_speedcamera_400x400_50"), shadowOf(((ImageView) sign.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SpeedCameraAlerter.mediaPlayer).getState());
		// The alert sound must come from the raw resource sc_hebrew.
		assertEquals(service.getResources().getIdentifier("sc_hebrew", "raw", service.getPackageName()), shadowOf(SpeedCameraAlerter.mediaPlayer).getSourceResId());
		String type = null;
		// Polls the stub up to 50 times, 100 ms apart (about 5 s), because the event arrives from
		// another thread; within a pass the last matching event wins.
		for (int i = 0; i < 50 && type == null; i++) {
			for (Map<String, String> event : server.events())
				if (event.get("type").startsWith("SpeedCam"))
					type = event.get("type");
			Thread.sleep(100);
		}
		// The event carries the GPS fix's position and its speed in m/s.
		assertEquals("SpeedCam: Lat=32.077;Lon=34.78;speed=20", type);
	}

	@Test
	public void noAlertBelowLimit() {
		// 12 m/s is 43.2 km/h, under the 50 limit. So no toast appears and mediaPlayer stays at
		// the null set in setUp.
		driveAt(12f); // 43 km/h
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(SpeedCameraAlerter.mediaPlayer);
	}

	@Test
	public void notificationIconFollowsCharger() {
		// Start id 4 turns on the ongoing notification, id 1, while the battery still reads
		// charging.
		service.onStartCommand(new Intent("fenronor.pd.service.SET_SPEEDCAM_NOTIFICATION").putExtra("notificationOn", true), 0, 4);
		assertEquals(drawable("speedcam48x48"), notification().icon);
		service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Idling the main looper delivers the discharging broadcast, which swaps in the red icon.
		ShadowLooper.idleMainLooper();
		assertEquals(drawable("speedcam48x48_redicon"), notification().icon);
		// Switching the feature off must also cancel the notification.
		service.onStartCommand(new Intent("fenronor.pd.service.ACTIVATE_SPEEDCAM").putExtra("isOn", false), 0, 5);
		assertNull(notification());
	}

	private Notification notification() {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private int drawable(String name) {
		// Resolves a drawable name to its resource id in the app's package, so assertions compare
		// ids, not names.
		return service.getResources().getIdentifier(name, "drawable", service.getPackageName());
	}
}
