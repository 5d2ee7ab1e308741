/*
 * Starts ParkingReminderActivity against the AppServer stub and checks the on/off toggle behind
 * imageAbut. The test first waits for the three start-up events and confirms the on drawables. It
 * then taps twice and checks the drawables, the saved status, and the two SET_PARKING_REMINDER
 * intents. Finally it checks the Stopped and Started events and their version, user and clientVer
 * fields. awaitEvents idles the main looper while polling, so work posted by the activity keeps
 * running as events arrive.
 */
package fenronor.pd.service.babyreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.fenronor.service.babyreminder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;

/** Issues 5 and 19: after start-up the screen shows on; two taps on imageAbut switch the reminder off and on again, with their service intents and events. */
@RunWith(RobolectricTestRunner.class)
public class ReminderToggleTest {
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		server = AppServer.start(0, new File("stubs/appserver/server.properties"));
		System.setProperty("babyreminder.server", server.baseUrl());
	}

	@After
	public void stopServer() {
		System.setProperty("babyreminder.server", "http://127.0.0.1:9/");
		server.stop();
	}

	@Test
	public void twoTapsSwitchOffThenOn() throws Exception {
		ParkingReminderActivity activity = Robolectric.buildActivity(ParkingReminderActivity.class).setup().get();
		// a fresh install shows the stopped screen; once the service has started, the main
		// screen switches the reminder on (onServiceStarted), so Stopped, Stopped, Started
		int k = awaitEvents(3).size();
		assertEquals("BabyMinder Service Started", server.events().get(k - 1).get("type"));
		ShadowApplication app = shadowOf(activity.getApplication());
		// Clears the services started during start-up so only the two taps' intents are collected
		// below.
		app.clearStartedServices();
		ImageView splash = activity.findViewById(R.id.splash);
		ImageView button = activity.findViewById(R.id.imageAbut);
		assertEquals(R.drawable.bm_720_on, shadowOf(splash.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ab_but_red, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		assertEquals(R.drawable.bm_720_off, shadowOf(splash.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ab_but_green, shadowOf(button.getDrawable()).getCreatedFromResId());
		// The first tap stores the stopped state in the activity's preferences right away.
		assertEquals(ParkingReminderActivity.STATE_STOPPED, ParkingReminderActivity.getPrefs(activity).getInt(ParkingReminderActivity.STATUS_KEY, -1));
		// Waits for the Stopped event before the second tap so the two events arrive in tap order.
		awaitEvents(k + 1);
		button.performClick();
		assertEquals(R.drawable.bm_720_on, shadowOf(splash.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ab_but_red, shadowOf(button.getDrawable()).getCreatedFromResId());
		List<Map<String, String>> events = awaitEvents(k + 2);

		List<Intent> intents = new ArrayList<Intent>();
		// Drains every started service and keeps only the reminder commands.
		for (Intent i; (i = app.getNextStartedService()) != null; )
			if ("fenronor.pd.service.SET_PARKING_REMINDER".equals(i.getAction()))
				intents.add(i);
		assertEquals(2, intents.size());
		// The default of true makes the check fail if the extra is missing.
		assertFalse(intents.get(0).getBooleanExtra("ShowBabyNotification", true));
		Intent on = intents.get(1);
		assertEquals("fenronor.pd.service.MobilityService", on.getComponent().getClassName());
		assertTrue(on.getBooleanExtra("ShowBabyNotification", false));
		assertFalse(on.getBooleanExtra("SnoozeBaby", true));
		assertEquals(6, on.getIntExtra("start_hour", -1));
		assertEquals(23, on.getIntExtra("end_hour", -1));

		assertEquals("BabyMinder Service Stopped", events.get(k).get("type"));
		assertEquals("BabyMinder Service Started", events.get(k + 1).get("type"));
		assertTrue(events.get(k).get("version").startsWith("babyMinder"));
		assertEquals(36, events.get(k).get("user").length());
		assertEquals("", events.get(k).get("clientVer"));
	}

	/** Waits until at least n events are recorded and no more arrive for a moment. */
	private List<Map<String, String>> awaitEvents(int n) throws InterruptedException {
		// quiet counts consecutive polls with at least n events and no new ones.
		int quiet = 0;
		// Stops after 10 quiet polls, about 250 ms with no new event, or after 400 polls, about 10
		// s.
		for (int i = 0; i < 400 && quiet < 10; i++) {
			int size = server.events().size();
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
			quiet = size >= n && server.events().size() == size ? quiet + 1 : 0;
		}
		// After a timeout this reports too few events instead of returning a short list.
		assertTrue(server.events().size() >= n);
		return server.events();
	}
}
