package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;
import fenronor.pd.service.MobilityService.StateData;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SignalReceiversTest {

	private ServiceController<MobilityService> controller;
	private MobilityService service;

	@Before
	public void setUp() {
		// AsyncTasks are swallowed, so no background work runs during these tests.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		MobilityService.reportsDisabled = true;
		Application app = RuntimeEnvironment.getApplication();
		// A sticky battery intent is in place before create: discharging at 80%.
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80));
		controller = Robolectric.buildService(MobilityService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		MobilityService.reportsDisabled = false;
		// These flags are static, so reset them to keep them from leaking into other tests.
		MobilityService.predictionEnabled = false;
	}

	private static Intent battery(int status, int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status).putExtra("level", level);
	}

	private void send(Intent intent) {
		service.sendBroadcast(intent);
		// Receivers run on the main looper, so it is idled before any assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void bt(String action, String name) {
		// The address ends in the name length followed by 0: "MyCar" gives :50 and "Buds" gives
		// :40, one device each.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + name.length() + "0");
		shadowOf(device).setName(name);
		send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private static void loop(int algorithmState) {
		MobilityService.getNavAlgorithm().initialize(algorithmState, algorithmState, -1000f, -1000f, 0, 0, 0, 0, 0, false, 0, 0);
		// the status text is refreshed at most every 5 s
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		MobilityService.mainLoop();
	}

	@Test
	public void chargerConnectedIsReadAsChargingByMainLoop() {
		loop(0);
		assertTrue(MobilityService.getStatusLog().getCharge().startsWith("Charger = false"));
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 81));
		// Charging is stored as 0 and full as 3.
		assertEquals(0, StateData.getChargerStatus(MobilityService.stateData));
		loop(0);
		assertTrue(MobilityService.getStatusLog().getCharge().startsWith("Charger = true"));
		send(battery(BatteryManager.BATTERY_STATUS_FULL, 100));
		assertEquals(3, StateData.getChargerStatus(MobilityService.stateData));
	}

	@Test
	public void chargerBackWithinTenMinutesOfUnplugRefreshesNavigation() {
		// With prediction on, a charger back 5 minutes after unplug relaunches navigation.
		MobilityService.predictionEnabled = true;
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 79));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 79));
		assertTrue(MobilityService.stateData.navigatorWasLaunched);
	}

	@Test
	public void dischargeRatesAreTrackedFromUnplug() {
		// percent and minutes after the first reading off the charger (79%)
		int[][] steps = { { 80, 0 }, { 79, 0 }, { 78, 5 }, { 77, 10 }, { 76, 5 }, { 74, 10 } };
		for (int[] step : steps) {
			ShadowSystemClock.advanceBy(Duration.ofMinutes(step[1]));
			send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, step[0]));
		}
		// min: lowest average since unplug (2% in 15 min), max: steepest 12-minute span (3% in
		// 15 min), av: the last step (2% in 10 min)
		assertEquals("79.0 mn:7.99 mx:11.9 av:11.9", MobilityService.getStatusLog().getBatteryLevel());
	}

	@Test
	public void carDeviceIsLearnedWhileDrivingAndThenReadAsConnected() {
		// Robolectric refuses GpsStatus listeners on this SDK: drive without a GPS provider
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
		loop(1);
		bt(BluetoothDevice.ACTION_ACL_CONNECTED, "MyCar");
		bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, "MyCar");
		// Only MyCar, seen before this loop, is later read as the car. Buds, first seen after it,
		// is not.
		loop(4);
		bt(BluetoothDevice.ACTION_ACL_CONNECTED, "Buds");
		bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Buds");
		bt(BluetoothDevice.ACTION_ACL_CONNECTED, "Buds");
		assertFalse(LocationState.isCarBtConnected(MobilityService.getLocationState()));

		bt(BluetoothDevice.ACTION_ACL_CONNECTED, "MyCar");
		assertTrue(LocationState.isCarBtConnected(MobilityService.getLocationState()));
		loop(4);
		// The status shows the device name cut to four characters.
		assertTrue(MobilityService.getStatusLog().getCharge(), MobilityService.getStatusLog().getCharge().endsWith("BT = Car 100 MyCa"));
		bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, "MyCar");
		assertFalse(LocationState.isCarBtConnected(MobilityService.getLocationState()));
	}

	@Test
	public void oneStrongSidewaysSampleReadsAsDrivePosition() {
		MotionDetector detector = MobilityService.getMotionDetector();
		// A single sample of 9 sideways and 4 on z is enough.
		detector.update(9f, 0f, 4f, 0, false, false, false);
		assertTrue(detector.isInDrivePosition());
	}

	@Test
	public void destroyedServiceStopsListening() {
		// After destroy, none of these actions may still reach a registered receiver.
		controller.destroy();
		Application app = RuntimeEnvironment.getApplication();
		for (String action : new String[] { Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_SCREEN_OFF,
				WifiManager.NETWORK_STATE_CHANGED_ACTION, BluetoothDevice.ACTION_ACL_CONNECTED,
				BluetoothDevice.ACTION_ACL_DISCONNECTED })
			assertTrue(action, shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty());
	}
}
