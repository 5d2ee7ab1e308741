/*
 * Gives a short vibration when the start-time label is tapped, marks the settings screen as
 * editing the start time, and asks it to show the start-time picker dialog.
 */
package app.core;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

class StartTimeClickListener implements View.OnClickListener {
	final SettingsActivity settingsActivity;

	StartTimeClickListener(SettingsActivity activityParam) {
		settingsActivity = activityParam;
	}

	public void onClick(View v) {

		Vibrator vibrator = (Vibrator) settingsActivity.getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50L);
		settingsActivity.settingStart = true;
		settingsActivity.showDialog(settingsActivity.START_DIALOG_ID);

	}
}
