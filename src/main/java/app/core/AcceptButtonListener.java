package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;
import fenronor.pd.service.babyreminder.StartActivity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Records that the terms were accepted, so later launches skip the dialog, then opens the main
 * screen and closes the start activity.
 */
public class AcceptButtonListener implements DialogInterface.OnClickListener {

	final StartActivity activity;

	public AcceptButtonListener(StartActivity activityParam) {
		activity = activityParam;
	}

	public void onClick(DialogInterface dialog, int which) {
		// commit writes the flag synchronously before the activity finishes, so a relaunch right
		// after does not show the dialog again.
		StartActivity.getPrefs(activity).edit()
				.putBoolean(StartActivity.FIRST_RUN_KEY, false).commit();
		activity.intent = new Intent(activity, ParkingReminderActivity.class);
		// An existing main screen is brought to the front instead of a second one being stacked.
		activity.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(activity.intent);
		activity.finish();
	}
}
