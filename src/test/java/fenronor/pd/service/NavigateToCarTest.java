package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.GeneralDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigateToCarTest {

	/** Taps the shortcut's activity and hands its request to the service; returns what it opened. */
	private Intent pressFindMyCar(Application app) {
		NavigateToCar shortcut = Robolectric.buildActivity(NavigateToCar.class).setup().get();
		assertTrue(shortcut.isFinishing());
		Intent request = shadowOf(app).getNextStartedService();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		assertEquals("fenronor.pd.service.NAVIGATE_TO_CAR", request.getAction());
		Robolectric.buildService(MobilityService.class, request).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Stores the parking spot the service loads at start; -1000 means none. */
	private void storeParking(Application app, float lat, float lon) {
		GeneralDataStore store = GeneralDataStore.getInstance(app);
		store.setFloat("dataStateVarsParkingSpotLat", lat);
		store.setFloat("dataStateVarsParkingSpotLong", lon);
		store.save(app);
	}

	@Test
	public void parkedCarOpensWalkingNavigation() {
		Application app = RuntimeEnvironment.getApplication();
		storeParking(app, 32.5F, 34.75F);
		Intent nav = pressFindMyCar(app);
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("google.navigation:q=32.5,34.75&mode=w", nav.getDataString());
	}

	@Test
	public void noParkingShowsMessage() {
		Application app = RuntimeEnvironment.getApplication();
		storeParking(app, -1000F, -1000F);
		Intent shown = pressFindMyCar(app);
		assertEquals(NoParkingMessage.class.getName(), shown.getComponent().getClassName());
		NoParkingMessage msg = Robolectric.buildActivity(NoParkingMessage.class, shown).setup().get();
		ViewGroup content = (ViewGroup) msg.findViewById(android.R.id.content);
		assertEquals(NoParkingMessage.MESSAGE_TEXT, ((TextView) content.getChildAt(0)).getText().toString());
	}
}
