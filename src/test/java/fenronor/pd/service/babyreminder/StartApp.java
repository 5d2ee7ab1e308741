/*
 * Plays the system's part in a full app start under Robolectric, with the stub AppServer on
 * loopback, printing each step with an "[app]" prefix. It resolves the launcher activity from the
 * package, launches it, and accepts the terms if they appear. It then captures the app's
 * AsyncTasks before launching the main screen and creates the service the main screen asked for.
 * The binder is registered before the captured tasks run on a background thread, so their bind
 * reaches the created service.
 */
package fenronor.pd.service.babyreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageView;

import appserver.AppServer;

import com.fenronor.service.babyreminder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start command (not part of the test run): plays the phone's part in starting the
 * app from its launcher, with the stub app server on this machine, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceMessagingTest.TargetSdkContextImpl.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; baseUrl reports the one chosen.
		AppServer server = AppServer.start(0, new File("stubs/appserver/server.properties"));
		System.setProperty("babyreminder.server", server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = null;
		// Prints every launcher entry and keeps the one for StartActivity. If there is none,
		// launcher stays null and the next line throws NullPointerException.
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
			say("launcher entry: " + entry.loadLabel(app.getPackageManager()) + " (" + entry.activityInfo.name + ")");
			if (entry.activityInfo.name.equals(StartActivity.class.getName()))
				launcher = entry;
		}
		say("launcher activity: " + launcher.activityInfo.name);
		// Reuses the launch intent, made explicit for the resolved class.
		Activity start = launchActivity(launch.setClassName(app, launcher.activityInfo.name));

		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		// Null when StartActivity shows no terms dialog, as StartActivityTest shows for a launch
		// after acceptance.
		if (terms != null) {
			// Only the first line of the terms text is printed.
			say("dialog \"" + shadowOf(terms).getTitle() + "\": " + shadowOf(terms).getMessage().toString().split("\n")[0] + " ...");
			say("buttons: " + terms.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + terms.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
			terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			say("pressed Accept");
		}
		Intent next = shadowOf(start).getNextStartedActivity();
		say("start screen finishing: " + start.isFinishing() + ", next: " + next.getComponent().getClassName());
		// the app's AsyncTasks wait here until the phone has created the service it asks for
		List<Runnable> tasks = new ArrayList<>();
		// Tasks are only queued here, to run once the service exists.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Activity main = launchActivity(next);

		// The intent the main screen used to start its service; its component names the service
		// class to create.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		ServiceController<? extends Service> controller = Robolectric.buildService(
				Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class), serviceIntent).create();
		say("service created: " + serviceIntent.getComponent().getClassName());
		shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), controller.get().onBind(serviceIntent));
		// Each round runs the queued tasks off the main thread and then idles the main looper,
		// until a round queues no new tasks. The first round delivers the intent from above with
		// start id 1, then any later started intents with 2, 3 and so on.
		for (int id = 1; !tasks.isEmpty(); idle()) {
			runInBackground(tasks);
			for (; serviceIntent != null; serviceIntent = shadowOf(app).getNextStartedService()) {
				controller.withIntent(serviceIntent).startCommand(0, id++);
				say("service received: " + serviceIntent.getAction());
			}
		}
		// The cast assumes the started service is MobilityService.
		say("main screen bound to the service: " + !shadowOf(app).getBoundServiceConnections().isEmpty()
				+ ", clients registered: " + ((fenronor.pd.service.MobilityService) controller.get()).getMessengers().size());

		ImageView splash = main.findViewById(R.id.splash);
		ImageView button = main.findViewById(R.id.imageAbut);
		say("main screen shows: " + resourceName(splash) + ", button " + resourceName(button));
		// The stored status defaults to STATE_STOPPED when no value is saved, so that case prints
		// "off".
		say("reminder stored as: " + (ParkingReminderActivity.getPrefs((ParkingReminderActivity) main)
				.getInt(ParkingReminderActivity.STATUS_KEY, ParkingReminderActivity.STATE_STOPPED) == ParkingReminderActivity.STATE_RUNNING ? "on" : "off"));
		say("app server recorded events: " + server.events());
		server.stop();
	}

	/**
	 * Resolves the activity class from the intent's component name and runs it through create,
	 * start and resume.
	 */
	private static Activity launchActivity(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/**
	 * A single thread runs the tasks in queue order, each removed once submitted. The wait gives
	 * up after 60 seconds.
	 */
	private static void runInBackground(List<Runnable> tasks) throws InterruptedException {
		ExecutorService background = Executors.newSingleThreadExecutor();
		for (; !tasks.isEmpty(); tasks.remove(0))
			background.execute(tasks.get(0));
		background.shutdown();
		background.awaitTermination(60, TimeUnit.SECONDS);
	}

	/**
	 * Maps the drawable back to the resource id it was loaded from, then to its entry name.
	 */
	private static String resourceName(ImageView view) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void say(String line) {
		System.out.println("[app] " + line);
	}
}
