package app.core;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Static helper; has no instance state.
 */
public final class CrashToast {
	/**
	 * Show a crash message as a Toast.
	 * 
	 * @param contextParam
	 * @param message
	 * @param time
	 */
	public static void showCrashToast(Context contextParam, int message,
			int time) {
		// A failure to show the toast is logged, not rethrown, so reporting a crash cannot crash
		// again.
		try {
			Toast.makeText(contextParam, message, time).show();
		} catch (RuntimeException e) {
			Log.e(AppLogTags.CRASH_TAG, "Could not send crash Toast", e);
		}
	}

}
