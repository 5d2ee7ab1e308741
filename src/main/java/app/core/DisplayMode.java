package app.core;

/**
 * How a crash is shown to the user before the process ends.
 */
public enum DisplayMode {
	/**
	 * The only mode; CrashReporter shows the toast only when the config returns it.
	 */
	TOAST
}
