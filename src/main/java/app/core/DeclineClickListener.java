/*
 * Closes the license activity when the Decline button of its dialog is pressed.
 */
package app.core;

import android.content.DialogInterface;

class DeclineClickListener implements DialogInterface.OnClickListener {
	final LicenseActivity activity;

	 DeclineClickListener(LicenseActivity activityParam) {
		activity = activityParam;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
