package app.core;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

/**
 * Turns the reminder snooze on and shows the "on" image in place of this one.
 */
class ImageCvClickListener implements View.OnClickListener {
	final SettingsActivity settingsActivity;

	ImageCvClickListener(SettingsActivity activityParam) {
		settingsActivity = activityParam;
	}

	public void onClick(View v) {
		Vibrator vibrator = (Vibrator) settingsActivity.getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50L);
		// commit writes synchronously, so the stored flag matches the image shown.
		settingsActivity.prefs.edit().putBoolean("snooze", true).commit();
		// The two images swap so exactly one is visible; ImageCvOnClickListener reverses this.
		settingsActivity.imageCv.setVisibility(View.INVISIBLE);
		settingsActivity.imageCvOn.setVisibility(View.VISIBLE);
	}
}
