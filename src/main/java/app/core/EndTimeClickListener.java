/*
 * On a tap, gives a short buzz, marks the next picker as the end-time one and opens the end
 * dialog.
 */
package app.core;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

/**
 * Vibrates briefly and opens the end-time picker.
 */
class EndTimeClickListener implements View.OnClickListener {
	final SettingsActivity settingsActivity;

	EndTimeClickListener(SettingsActivity activityParam) {
		settingsActivity = activityParam;
	}

	public void onClick(View v) {

		Vibrator vibrator = (Vibrator) settingsActivity.getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		// The argument is in milliseconds, so this is a 50 ms buzz as touch feedback.
		vibrator.vibrate(50L);
		// The flag is set before showDialog, so it is already false when the dialog opens.
		settingsActivity.settingStart = false;
		settingsActivity.showDialog(settingsActivity.END_DIALOG_ID);

	}
}
