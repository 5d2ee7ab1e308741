/*
 * Turns the reminder on or off from the reminder screen, keeping the activity's state field and
 * the stored preference value in step.
 */
package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

/**
 * Flips the stored reminder status between stopped and running and refreshes the screen.
 */
public class ReminderToggleListener implements View.OnClickListener {
	final ParkingReminderActivity activity;

	public ReminderToggleListener(ParkingReminderActivity activityParam) {
		activity = activityParam;
	}

	public void onClick(View v) {
		Vibrator vibrator = (Vibrator) ParkingReminderActivity.appContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		// A 50 ms vibration gives tap feedback before the state changes.
		vibrator.vibrate(50L);
		// flip the stored status between stopped and running
		ParkingReminderActivity.setState(activity, ParkingReminderActivity.getPrefs(activity).getInt(
                ParkingReminderActivity.STATUS_KEY,
                ParkingReminderActivity.STATE_STOPPED));
		// The state is first reloaded from the preferences, so the toggle follows the stored
		// value; a missing key counts as stopped and becomes running, and any value other than
		// stopped becomes stopped.
		if (ParkingReminderActivity.getState(activity) == ParkingReminderActivity.STATE_STOPPED) {
			ParkingReminderActivity.setState(activity, ParkingReminderActivity.STATE_RUNNING);
		} else {
			ParkingReminderActivity.setState(activity, ParkingReminderActivity.STATE_STOPPED);
		}
		// The new state is written back before the screen is refreshed, so the stored value and
		// the state field match when the refresh runs.
		ParkingReminderActivity.getPrefs(activity)
				.edit()
				.putInt(ParkingReminderActivity.STATUS_KEY,
						ParkingReminderActivity.getState(activity)).commit();
		ParkingReminderActivity.refreshFromActivity(activity);

	}

}
