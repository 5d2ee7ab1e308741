package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import fenronor.pd.service.MobilityService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CorePartsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Only the active network's type decides: Wi-Fi is not metered, mobile is.
	 */
	@Test
	public void meteredFollowsActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(new NetworkTypeHelper().isMetered(cm));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(new NetworkTypeHelper().isMetered(cm));
	}

	/**
	 * Public and static, so Robolectric can build and recreate it. It keeps the last reported
	 * pair.
	 */
	public static class ChoiceActivity extends Activity implements SingleChoiceDialogFragment.AlertPositiveListener {
		int[] chosen;

		@Override
		public void onItemChosen(int id, int position) {
			chosen = new int[] { id, position };
		}
	}

	@Test
	public void dialogShowsCheckedItemAndReportsChoice() {
		ActivityController<ChoiceActivity> controller = Robolectric.buildActivity(ChoiceActivity.class).setup();
		ChoiceActivity activity = controller.get();
		// Rows come from the constructor. The checked row comes from the "position" argument, 1,
		// not from the constructor's 2.
		SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment(new String[] { "a", "b", "c" }, 2);
		Bundle args = new Bundle();
		args.putInt("position", 1);
		fragment.setArguments(args);
		// The pending transaction and the main looper are run so the dialog exists before the
		// activity is recreated.
		fragment.show(activity.getFragmentManager(), "choice");
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		// a rotation recreates the fragment, with its items
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up again by tag, because recreation made a new fragment instance.
		fragment = (SingleChoiceDialogFragment) activity.getFragmentManager().findFragmentByTag("choice");

		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		ListView list = dialog.getListView();
		assertEquals(3, list.getCount());
		assertEquals(1, list.getCheckedItemPosition());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After clicking row 0, the listener gets 0 first and the constructor's 2 second.
		assertTrue(Arrays.equals(new int[] { 0, 2 }, activity.chosen));
	}

	@Test
	public void barometerBatchSaveRestoreAndReset() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sm).addSensor(sensor);
		Barometer barometer = new Barometer(app);
		// Pressure and elevation are static and carry over between tests, so reset first.
		barometer.handleCommand("RESET");
		barometer.handleCommand("START");
		assertTrue(shadowOf(sm).hasListener(barometer));

		// pressure falling 20 hPa: an ascent starts and the elevation rises
		float low = (float) (Barometer.pressure - 20);
		for (int i = 0; i < 25; i++)
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { low }).build());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.example.altimeter.Barometer", sent.get(0).getAction());
		assertTrue(sent.get(0).getStringExtra("DATAPASSED").contains("START_OF_ASCEND"));
		assertTrue(Barometer.elevation > 100);

		// Properties are cleared after the save. The restored state can then only come from what
		// save wrote.
		GeneralDataStore store = GeneralDataStore.getInstance(app);
		barometer.saveState(store);
		store.save(app);
		store.properties.clear();
		Barometer restored = new Barometer(app);
		restored.restoreState(store);
		assertTrue(restored.describe().contains("START_OF_ASCEND"));

		// RESET returns to STABLE and zeroes the static elevation.
		restored.handleCommand("RESET");
		assertTrue(restored.describe().contains("STABLE"));
		assertEquals(0, Barometer.elevation, 0);
	}

	@Test
	public void statusWithLineBreakLoadsBack() {
		StateStore status = new StateStore();
		status.setDebugText("first\nsecond");
		status.setVersion("1.0");
		StateStore loaded = new StateStore();
		loaded.load(status.serialize());
		assertEquals("1.0", loaded.getVersion());
		assertEquals("first", loaded.getDebugText());
	}

	@Test
	public void motionDetectorSwitchesMovingAndStill() {
		// 40 samples at rest under gravity read as still (0). Swinging between 5 and 15 reads as
		// moving (1).
		MotionDetector2 detector = new MotionDetector2();
		detector.reset();
		for (int i = 0; i < 40; i++)
			detector.update(0, 0, 9.81f);
		assertEquals(0, detector.isMoving());
		for (int i = 0; i < 20; i++)
			detector.update(0, 0, i % 2 == 0 ? 5 : 15);
		assertEquals(1, detector.isMoving());
	}

	@Test
	public void parkingsAreCountedPerSpotAndStored() {
		// the same point twice: the distance must be 0, not NaN, to find the known spot
		ParkingSpots spots = new ParkingSpots(app);
		spots.addParkedSpot(32.35f, 34.8f);
		spots.flush();
		// New instances must find the flushed spot. The 0.15° latitude step, about 16.7 km, makes
		// a second spot.
		new ParkingSpots(app).addParkedSpot(32.35f, 34.8f);
		new ParkingSpots(app).addParkedSpot(32.5f, 34.8f);

		ParkingDataStore stored = new ParkingDataStore();
		stored.loadFromFile();
		assertEquals(2, stored.getParkingPlaceCounter());
		// The current index is the last parked spot, the second one.
		assertEquals(1, stored.getCurrentParkingIndex());
		ParkingSpots.ParkingSpot first = stored.loadSpot(0, new ParkingSpots.ParkingSpot());
		Calendar now = Calendar.getInstance();
		assertEquals(2, first.totalParkings);
		assertEquals(2, first.hours[now.get(Calendar.HOUR_OF_DAY)]);
		// days is indexed from 0 for Sunday, hence DAY_OF_WEEK - 1.
		assertEquals(2, first.days[now.get(Calendar.DAY_OF_WEEK) - 1]);
		assertEquals(1, first.lengths[0]);
		assertEquals(32.5f, stored.loadSpot(1, new ParkingSpots.ParkingSpot()).lat, 0);
	}

	@Test
	public void wavRecorderExportsRecentSound() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every read returns 1000s, so the first sample in the file is 1000.
				Arrays.fill(data, offset, offset + size, (short) 1000);
				return size;
			}
		});
		// exportAndShare starts the chooser through this context.
		MobilityService.appContext = app;
		WavRecorder recorder = new WavRecorder();
		Thread thread = new Thread(recorder);
		thread.start();
		Thread.sleep(200);
		thread.interrupt();
		thread.join();
		recorder.exportAndShare("PARK");

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File wav = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(wav.getName().startsWith("PARK_"));
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(bytes.array(), 0, 4, "US-ASCII"));
		// The tag "data" sits at 36, its length at 40, and samples from 44.
		assertEquals("data", new String(bytes.array(), 36, 4, "US-ASCII"));
		assertTrue(bytes.getInt(40) > 0);
		assertEquals(bytes.capacity() - 44, bytes.getInt(40));
		assertEquals(1000, bytes.getShort(44));
	}
}
