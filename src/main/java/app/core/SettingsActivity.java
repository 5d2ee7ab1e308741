/*
 * Lets the user pick a daily start time and end time. The screen reads hours and minutes from the
 * default shared preferences, shows them as HH:MM labels, and opens a time picker when a label is
 * tapped. Click listeners set settingStart and call showDialog; onCreateDialog builds a picker
 * seeded from the preferences; and onTimeSet writes the chosen time back under the start keys or
 * the end keys, depending on settingStart. The picker follows the device's 24-hour setting.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenronor.service.babyreminder.R;


public class SettingsActivity extends Activity implements
		TimePickerDialog.OnTimeSetListener {
	SharedPreferences prefs;
	public Intent intent;
	ImageView imageCv = null;
	ImageView imageCvOn = null;
	ImageView imageCbut = null;

	TextView textStart = null;
	TextView textEnd = null;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog uses them to tell the start picker from the
	 * end picker.
	 */
	int START_DIALOG_ID = 1;
	int END_DIALOG_ID = 2;
	/**
	 * Read by onTimeSet to choose which keys and which label to update. The listeners set it as
	 * well as onCreateDialog, because showDialog reuses a dialog it has already created without
	 * calling onCreateDialog again.
	 */
	boolean settingStart = true;

	/**
	 * Used when no hour is stored yet; minutes default to 0, so a fresh install shows 06:00 and
	 * 23:00.
	 */
	public static int DEFAULT_START_HOUR = 6;
	public static int DEFAULT_END_HOUR = 23;

	/**
	 * Pads values below 10 with a leading zero: 7 gives "07" and 12 gives "12".
	 */
	String formatTwoDigits(int n) {
		return n > 9 ? ("" + n) : ("0" + n);
	}

	public static final String PREF_FIRST_RUN = "PrefBoolFirstRun";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		imageCv = (ImageView) findViewById(R.id.imageCv);
		imageCvOn = (ImageView) findViewById(R.id.imageCvon);
		imageCbut = (ImageView) findViewById(R.id.imageCbut);

		textStart = (TextView) findViewById(R.id.textStart);
		textEnd = (TextView) findViewById(R.id.textEnd);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		// scale positions laid out for a 768x1184 screen
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) imageCv
				.getLayoutParams();
		// Multiplying before dividing keeps precision in integer math: x = 100 on a
		// 1080-pixel-wide screen becomes 100 * 1080 / 768 = 140. Only positions are scaled, not
		// sizes.
		params.x = params.x * width / 768;
		params.y = params.y * height / 1184;
		imageCv.setLayoutParams(params);

		params = (AbsoluteLayout.LayoutParams) imageCvOn.getLayoutParams();
		params.x = params.x * width / 768;
		params.y = params.y * height / 1184;
		imageCvOn.setLayoutParams(params);

		params = (AbsoluteLayout.LayoutParams) imageCbut.getLayoutParams();
		params.x = params.x * width / 768;
		params.y = params.y * height / 1184;
		imageCbut.setLayoutParams(params);

		params = (AbsoluteLayout.LayoutParams) textStart.getLayoutParams();
		params.x = params.x * width / 768;
		params.y = params.y * height / 1184;
		textStart.setLayoutParams(params);

		params = (AbsoluteLayout.LayoutParams) textEnd.getLayoutParams();
		params.x = params.x * width / 768;
		params.y = params.y * height / 1184;
		textEnd.setLayoutParams(params);

		textStart.setText(getResources().getString(R.string.everydaystart)
				+ " "
				+ formatTwoDigits(prefs.getInt("start_hour", DEFAULT_START_HOUR))
				+ ":" + formatTwoDigits(prefs.getInt("start_minute", 0)));

		textEnd.setText(getResources().getString(R.string.everydayend) + " "
				+ formatTwoDigits(prefs.getInt("end_hour", DEFAULT_END_HOUR)) + ":"
				+ formatTwoDigits(prefs.getInt("end_minute", 0)));

		boolean snooze = prefs.getBoolean("snooze", false);
		if (snooze) {
			imageCv.setVisibility(View.INVISIBLE);
			imageCvOn.setVisibility(View.INVISIBLE);
		} else {
			imageCv.setVisibility(View.INVISIBLE);
			imageCvOn.setVisibility(View.INVISIBLE);
		}

		// Alpha 0 makes the image fully transparent while it still receives clicks, which
		// View.INVISIBLE would prevent.
		imageCbut.setAlpha(0);

		imageCbut.setOnClickListener(new OpenReminderListener(this));

		textStart.setOnClickListener(new StartTimeClickListener(this));

		textEnd.setOnClickListener(new EndTimeClickListener(this));

		imageCv.setOnClickListener(new ImageCvClickListener(this));

		imageCvOn.setOnClickListener(new ImageCvOnClickListener(this));

	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == START_DIALOG_ID) {
			settingStart = true;
			// The picker opens at the stored start time, falling back to 06:00.
			int hour = prefs.getInt("start_hour", DEFAULT_START_HOUR);
			int minute = prefs.getInt("start_minute", 0);

			return new TimePickerDialog(this, this, hour, minute,
					DateFormat.is24HourFormat(this));

		}
		if (id == END_DIALOG_ID) {
			settingStart = false;
			int hour = prefs.getInt("end_hour", DEFAULT_END_HOUR);
			int minute = prefs.getInt("end_minute", 0);

			return new TimePickerDialog(this, this, hour, minute,
					DateFormat.is24HourFormat(this));
		}

		// For any other id no dialog is created, and showDialog then displays nothing.
		return null;
	}

	public void onTimeSet(TimePicker view, int hour, int minute) {
		if (settingStart) {
			// The hour arrives as 0 to 23 whatever the display format, so 9:05 pm is stored as 21
			// and 5 and shown as 21:05.
			prefs.edit().putInt("start_hour", hour).commit();
			prefs.edit().putInt("start_minute", minute).commit();
			textStart.setText(getResources().getString(
					R.string.everydaystart)
					+ " " + formatTwoDigits(hour) + ":" + formatTwoDigits(minute));
		} else {
			prefs.edit().putInt("end_hour", hour).commit();
			prefs.edit().putInt("end_minute", minute).commit();
			textEnd.setText(getResources().getString(R.string.everydayend)
					+ " " + formatTwoDigits(hour) + ":" + formatTwoDigits(minute));
		}
	}

}
