/*
 * Tests the parking notifications, id 2, that MobilityService posts from its static mainLoop. loop
 * forces both of the algorithm's states and runs one pass, so two calls make one state change. A
 * fake call log provider answers the service's queries from a static list of calls. setUp
 * registers that provider, marks the battery as discharging, and turns on the parked, depart and
 * phone notifications with a parking number. One test checks that phone notifications requested
 * without a number stay off in the saved GeneralData.txt.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParkNotificationTest {

	/** The call log: outgoing calls (type 2) in {@link #calls}. */
	public static class CallLog extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric creates and the tests share it; setUp clears
		 * it for each test.
		 */
		static final List<Object[]> calls = new ArrayList<Object[]>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "number", "type", "date" });
			for (Object[] call : calls)
				cursor.addRow(call);
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private MobilityService service;

	@Before
	public void setUp() {
		// Discards AsyncTask work so nothing runs in the background during a pass.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		CallLog.calls.clear();
		MobilityService.reportsDisabled = true;
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Registers the fake under the call_log authority the platform call log uses.
		Robolectric.setupContentProvider(CallLog.class, "call_log");
		service = Robolectric.buildService(MobilityService.class).create().get();
		// Start id 1 sets all three notification switches and the number the parked notification
		// dials.
		service.onStartCommand(new Intent("fenronor.pd.service.SET_PARKING_REMINDER")
				.putExtra("ShowParkingNotification", true).putExtra("ShowDepartNotification", true)
				.putExtra("PhoneParkNotification", true).putExtra("ParkPhoneNumber", "035551234"), 0, 1);
	}

	@After
	public void tearDown() {
		MobilityService.reportsDisabled = false;
	}

	private static void loop(int algorithmState) {
		// Places the car at 32.08,34.78 and sets both state arguments before a single pass.
		MobilityService.getNavAlgorithm().initialize(algorithmState, algorithmState, 32.08f, 34.78f, 0, 0, 0, 0, 0, false, 0, 0);
		MobilityService.mainLoop();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	@Test
	public void parkedNotificationCallsTheParkingNumber() {
		// Going from state 3 to 4 posts the parked notification.
		loop(3);
		loop(4);
		// The notification's PendingIntent saves the intent a tap would send, here a dial of the
		// stored number.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("tel:035551234", tap.getDataString());
	}

	@Test
	public void departNotificationHeldBackWithoutCall() {
		// With an empty call log, going from state 4 to 1 posts no depart notification.
		loop(4);
		loop(1);
		assertNull(notification());

		// with the one call to the number, the next departure is notified
		CallLog.calls.add(new Object[] { "035551234", "2", String.valueOf(System.currentTimeMillis()) });
		// The same 4-to-1 change now finds the outgoing call and posts the depart notification.
		loop(4);
		loop(1);
		assertEquals("Parking ended", notification().tickerText);
	}

	/** Issue 20: phone notifications asked for without a number stay off, and the minute's save still reaches the file. */
	@Test
	public void missingParkingNumberKeepsStateSaved() throws Exception {
		// Start id 2 asks for phone notifications but carries no ParkPhoneNumber.
		service.onStartCommand(new Intent("fenronor.pd.service.SET_PARKING_REMINDER").putExtra("PhoneParkNotification", true), 0, 2);
		// Moves the clock past a minute so this pass falls in a new minute.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		// -1 never equals a real minute, so this pass saves whatever minute an earlier test
		// stored.
		ReflectionHelpers.setStaticField(MobilityService.class, "lastMinute", -1);	// minute of an earlier test's save
		loop(3);
		Properties saved = new Properties();
		// The saved state is a Properties file in the app's private files.
		try (InputStream in = service.openFileInput("GeneralData.txt")) {
			saved.load(in);
		}
		assertEquals("", saved.getProperty("ParkPhoneNumber"));
		// The flag is saved as false even though the last command asked for it.
		assertEquals("false", saved.getProperty("PhoneParkNotification"));
	}
}
