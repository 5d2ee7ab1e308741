package app.core;

import android.app.Application;

/**
 * Log tag of the crash reporting and its setup.
 */
public final class AppLogTags {
	public static final String CRASH_TAG = "CrashReporter";

	/**
	 * Installs a CrashReporter as the default uncaught-exception handler; it hands each crash on
	 * to the handler that was there before.
	 */
	public static void init(Application application, ServiceConfig config) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// a service created again in the same process replaces its reporter instead of chaining it
		if (previous instanceof CrashReporter) {
			// Taking the old reporter's own previous handler keeps one reporter in the chain, so a
			// crash is saved only once.
			previous = ((CrashReporter) previous).previous;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(application, config, previous));
	}
}
