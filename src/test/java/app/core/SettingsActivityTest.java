package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenronor.service.babyreminder.R;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Confirms the newest time picker, then runs the main looper so its listener updates the
	 * field.
	 */
	private void pick(TextView field, int hour, int minute) {
		field.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedHoursShowAndReachTheService() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<ParkingReminderActivity> mainCtl =
				Robolectric.buildActivity(ParkingReminderActivity.class).setup();
		ParkingReminderActivity main = mainCtl.get();
		main.findViewById(R.id.imageAsettings).performClick();
		// Settings is built from the intent main actually started.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		TextView start = (TextView) settings.findViewById(R.id.textStart);
		TextView end = (TextView) settings.findViewById(R.id.textEnd);
		assertEquals(app.getString(R.string.everydaystart) + " 06:00", start.getText().toString());
		pick(start, 7, 30);
		pick(end, 21, 5);
		assertEquals(app.getString(R.string.everydaystart) + " 07:30", start.getText().toString());
		assertEquals(app.getString(R.string.everydayend) + " 21:05", end.getText().toString());

		settings.findViewById(R.id.imageCbut).performClick();
		assertEquals(ParkingReminderActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming main sends the hours to the service. Only the last
		// SET_PARKING_REMINDER intent is checked.
		mainCtl.pause().resume();

		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if ("fenronor.pd.service.SET_PARKING_REMINDER".equals(i.getAction())) {
				last = i;
			}
		}
		assertEquals(7, last.getIntExtra("start_hour", -1));
		assertEquals(21, last.getIntExtra("end_hour", -1));
	}
}
