package app.core;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

/**
 * Turns the reminder snooze off and shows the "off" image in place of this one.
 */
class ImageCvOnClickListener implements View.OnClickListener {
	final SettingsActivity settingsActivity;

	ImageCvOnClickListener(SettingsActivity activityParam) {
		settingsActivity = activityParam;
	}

	public void onClick(View v) {
		Vibrator vibrator = (Vibrator) settingsActivity.getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50L);
		// commit writes synchronously, so the stored flag matches the image shown.
		settingsActivity.prefs.edit().putBoolean("snooze", false).commit();
		// The two images swap so exactly one is visible; ImageCvClickListener reverses this.
		settingsActivity.imageCvOn.setVisibility(View.INVISIBLE);
		settingsActivity.imageCv.setVisibility(View.VISIBLE);
	}
}
