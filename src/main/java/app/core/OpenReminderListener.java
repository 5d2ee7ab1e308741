/*
 * Acts on a tap of the settings screen's image button. It works entirely through the
 * SettingsActivity it is given: that activity's preferences, its intent field and its finish
 * method.
 */
package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

/**
 * Resets the reminder status to running, brings the reminder activity to the front, and closes the
 * settings.
 */
class OpenReminderListener implements View.OnClickListener {

	final SettingsActivity settingsActivity;

	OpenReminderListener(SettingsActivity activityParam) {
		settingsActivity = activityParam;
	}

	public void onClick(View v) {
		Vibrator vibrator = (Vibrator) settingsActivity.getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50L);

		// commit updates the preferences before the activity is started, so the reminder screen
		// reads the running status when it opens.
		settingsActivity.prefs
				.edit()
				.putInt(ParkingReminderActivity.STATUS_KEY,
						ParkingReminderActivity.STATE_RUNNING).commit();

		settingsActivity.intent = new Intent(settingsActivity,
				ParkingReminderActivity.class);
		// REORDER_TO_FRONT brings an existing reminder activity forward instead of stacking a
		// second copy on top.
		settingsActivity.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		settingsActivity.startActivity(settingsActivity.intent);

		settingsActivity.finish();

	}
}
