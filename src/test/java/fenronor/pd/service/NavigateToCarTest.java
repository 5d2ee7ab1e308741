/*
 * Tests the Find My Car flow from the launcher entry to the navigation request. installShortcut
 * opens the LicenseActivity launcher entry and accepts its dialog. It then checks the
 * INSTALL_SHORTCUT broadcast and the MobilityService start, and returns the shortcut's intent.
 * pressFindMyCar opens NavigateToCar, which finishes at once and forwards a NAVIGATE_TO_CAR
 * request. It runs that request in a new MobilityService and returns the activity the service
 * opened. Whether that is a navigation view or NoParkingMessage depends on the spot storeParking
 * saved beforehand.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.GeneralDataStore;
import app.core.LicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NavigateToCarTest {

	/** Issue 22: opens Find My Car from the launcher, accepts its license and returns the shortcut the launcher is asked to add. */
	private Intent installShortcut(Application app) {
		LicenseActivity license = null;
		// The launcher query is limited to the app's own package; only the LicenseActivity entry
		// is built.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0))
			if (entry.activityInfo.name.equals(LicenseActivity.class.getName())) {
				assertEquals("Find My Car", entry.loadLabel(app.getPackageManager()).toString());
				// setClassName changes launch in place, and that changed intent becomes the
				// activity's starting intent.
				license = Robolectric.buildActivity(LicenseActivity.class, launch.setClassName(app, entry.activityInfo.name)).setup().get();
			}
		// setup leaves the license dialog as the latest dialog; accepting it triggers the shortcut
		// install.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(license.isFinishing());
		// The first broadcast the application recorded must be the shortcut request.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		assertEquals("Find My Car", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// getNextStartedService consumes this start, so pressFindMyCar later receives the
		// NAVIGATE_TO_CAR request rather than this one.
		assertEquals("fenronor.pd.service.MobilityService", shadowOf(app).getNextStartedService().getAction());
		return broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	/** Taps the shortcut's activity and hands its request to the service; returns what it opened. */
	private Intent pressFindMyCar(Application app, Intent shortcutIntent) {
		// setup takes the activity through create, start and resume; by then it has already
		// finished itself.
		NavigateToCar shortcut = Robolectric.buildActivity(NavigateToCar.class, shortcutIntent).setup().get();
		assertTrue(shortcut.isFinishing());
		Intent request = shadowOf(app).getNextStartedService();
		// A battery broadcast with no extras is made sticky before the service is built from the
		// request.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		assertEquals("fenronor.pd.service.NAVIGATE_TO_CAR", request.getAction());
		// The request intent is delivered through startCommand with start id 1.
		Robolectric.buildService(MobilityService.class, request).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Stores the parking spot the service loads at start; -1000 means none. */
	private void storeParking(Application app, float lat, float lon) {
		// The store is saved to the app's files so the service created in pressFindMyCar reads the
		// same spot.
		GeneralDataStore store = GeneralDataStore.getInstance(app);
		store.setFloat("dataStateVarsParkingSpotLat", lat);
		store.setFloat("dataStateVarsParkingSpotLong", lon);
		store.save(app);
	}

	@Test
	public void parkedCarOpensWalkingNavigation() {
		Application app = RuntimeEnvironment.getApplication();
		storeParking(app, 32.5F, 34.75F);
		Intent shortcutIntent = installShortcut(app);
		assertEquals(NavigateToCar.class.getName(), shortcutIntent.getComponent().getClassName());
		Intent nav = pressFindMyCar(app, shortcutIntent);
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// 32.5 and 34.75 are exact in float, so they print unchanged in the walking navigation
		// URI.
		assertEquals("google.navigation:q=32.5,34.75&mode=w", nav.getDataString());
	}

	@Test
	public void noParkingShowsMessage() {
		Application app = RuntimeEnvironment.getApplication();
		// With both coordinates at -1000 the service has no spot and opens NoParkingMessage.
		storeParking(app, -1000F, -1000F);
		// No shortcut is installed here, so the activity starts with a null intent.
		Intent shown = pressFindMyCar(app, null);
		assertEquals(NoParkingMessage.class.getName(), shown.getComponent().getClassName());
		NoParkingMessage msg = Robolectric.buildActivity(NoParkingMessage.class, shown).setup().get();
		ViewGroup content = (ViewGroup) msg.findViewById(android.R.id.content);
		// The message text is the first child of the activity's content view.
		assertEquals(NoParkingMessage.MESSAGE_TEXT, ((TextView) content.getChildAt(0)).getText().toString());
	}
}
