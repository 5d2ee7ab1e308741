/*
 * Robolectric tests for the messages exchanged between ParkingReminderActivity and
 * MobilityService. Binding registers one client messenger and delivers the service's status data
 * to the activity, and unbinding or destroying the activity removes that messenger. A refused
 * service start shows a failure toast, and data sent before the connection completes reaches the
 * service later. setUp builds one real MobilityService and gives its binder to Robolectric, so the
 * activity's binds reach that instance.
 */
package fenronor.pd.service.babyreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;

import app.core.StateStore;
import com.fenronor.service.babyreminder.R;
import fenronor.pd.service.MobilityService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceMessagingTest.TargetSdkContextImpl.class)
public class ServiceMessagingTest {

	/** Implicit service intents fail only from targetSdk 21 on, as in ContextImpl (this app targets 19). */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class TargetSdkContextImpl extends ShadowContextImpl {
		/**
		 * With targetSdk 19 an implicit service intent passes unchecked; from 21 on, the
		 * superclass check runs as usual.
		 */
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(service);
		}
	}

	/** Starts from a background thread are refused, as Android does for an app in the background. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class BackgroundStartRefused extends TargetSdkContextImpl {
		@Implementation
		protected ComponentName startService(Intent service) {
			// Any start issued on a thread other than the main looper's throws, and
			// refusedServiceStartShowsFailure expects that to end as the start_service_fail toast.
			if (Looper.myLooper() != Looper.getMainLooper())
				throw new IllegalStateException("Not allowed to start service " + service);
			return super.startService(service);
		}
	}

	/**
	 * The controller is kept so bindRegistersAndStatusDumpReachesActivity can destroy the activity
	 * and check that its client is removed.
	 */
	private ActivityController<ParkingReminderActivity> controller;
	private ParkingReminderActivity activity;
	private MobilityService service;

	@Before
	public void setUp() {
		// no AsyncTask runs (ServerReporter would reach the event server); the test binds itself
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		Application app = RuntimeEnvironment.getApplication();
		// The sticky battery intent makes a registration for ACTION_BATTERY_CHANGED return an
		// intent at once instead of null.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		service = Robolectric.buildService(MobilityService.class).create().get();
		// Every bindService for the MobilityService component now connects to this one instance,
		// so service.getMessengers() shows the activity's registrations.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MobilityService.class), service.onBind(new Intent("fenronor.pd.service.MobilityService")));
		controller = Robolectric.buildActivity(ParkingReminderActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Runs everything queued on the main looper, so messages passed between activity and service
	 * are handled before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindRegistersAndStatusDumpReachesActivity() {
		// Values go into the service's status store before binding, so the data sent when the
		// client registers must carry these exact numbers.
		StateStore status = MobilityService.getStatusLog();
		status.setParkingSpotLat(32.0853);
		status.setParkingSpotLong(34.7818);
		status.setParkingTime(1234567L);

		activity.doBindService();
		idle();
		assertEquals(1, service.getMessengers().size());
		// dataHelper is private, so reflection reads what the activity received.
		StateStore seen = ReflectionHelpers.getField(activity, "dataHelper");
		assertEquals(32.0853, seen.getParkingSpotLat(), 0);
		assertEquals(34.7818, seen.getParkingSpotLong(), 0);
		assertEquals(1234567L, seen.getParkingTime());

		// Unbinding and binding again must move the count 1 to 0 to 1, with no leftover or
		// duplicate client.
		activity.doUnbindService();
		idle();
		assertEquals(0, service.getMessengers().size());
		activity.doBindService();
		idle();
		assertEquals(1, service.getMessengers().size());
		// Destroying the activity while bound must also unregister its messenger.
		controller.destroy();
		idle();
		assertEquals(0, service.getMessengers().size());
	}

	@Test
	@Config(shadows = BackgroundStartRefused.class)
	public void refusedServiceStartShowsFailure() {
		// the main screen starts the service on a background thread, which is refused here
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		// A fresh activity is built under the refusing shadow; setUp's activity is used only to
		// look up the expected string.
		Robolectric.buildActivity(ParkingReminderActivity.class).setup();
		idle();
		assertEquals(activity.getString(R.string.start_service_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataSentBeforeConnectionIsResent() throws Exception {
		activity.doBindService();
		// bound, but onServiceConnected has not run yet
		activity.getIncomingHandler().sendData("note=early");
		idle();
		// The hub's incomingMessages map holds the last data received per client messenger.
		Map<Messenger, String> in = ReflectionHelpers.getField(MobilityService.getMessengerHub(), "incomingMessages");
		Messenger client = activity.getClientMessenger();
		// Null here shows the early data was not delivered while the connection was still pending.
		assertEquals(null, in.get(client));
		// ResendTask runs on a real timer 500 ms later
		for (int i = 0; i < 100 && in.get(client) == null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("note=early", in.get(client));
	}
}
