package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

/**
 * Flips the stored reminder status between 1 and 0 and refreshes the screen.
 */
public class ReminderToggleListener implements View.OnClickListener {
	final ParkingReminderActivity activity;

	public ReminderToggleListener(ParkingReminderActivity activityParam) {
		activity = activityParam;
	}

	public void onClick(View v) {
		Vibrator vibrator = (Vibrator) ParkingReminderActivity.appContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50L);
		// flip the stored status between 1 and 0
		ParkingReminderActivity.setState(activity, activity.getPrefs(activity).getInt(
                ParkingReminderActivity.STATUS_KEY,
                1));
		if (ParkingReminderActivity.getState(activity) == 1) {
			ParkingReminderActivity.setState(activity, 0);
		} else {
			ParkingReminderActivity.setState(activity, 1);
		}
		// commit() writes the change synchronously before the screen is refreshed.
		activity.getPrefs(activity)
				.edit()
				.putInt(ParkingReminderActivity.STATUS_KEY,
						ParkingReminderActivity.getState(activity)).commit();
		activity.refreshFromActivity(activity);

	}

}
