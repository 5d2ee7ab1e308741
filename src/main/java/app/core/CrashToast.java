package app.core;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class CrashToast {
	/**
	 * Show a crash message as a Toast.
	 * 
	 * @param context
	 * @param toastResourceId
	 * @param toastLength
	 */
	public static void showCrashToast(Context context, int toastResourceId,
			int toastLength) {
		// A failure to show the toast is logged, not rethrown, so reporting a crash cannot crash
		// again.
		try {
			Toast.makeText(context, toastResourceId, toastLength).show();
		} catch (RuntimeException e) {
			Log.e(AppLogTags.CRASH_TAG, "Could not send crash Toast", e);
		}
	}

}
