package app.core;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Default uncaught-exception handler: saves the stack trace as a .stacktrace file in the app's
 * files, shows the crash toast when configured, then hands on to the previous handler.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	static final int TOAST_WAIT_MS = 3000;

	final Context context;
	final ServiceConfig config;
	final Thread.UncaughtExceptionHandler previous;

	CrashReporter(Context contextParam, ServiceConfig configParam,
			Thread.UncaughtExceptionHandler previousParam) {
		context = contextParam;
		config = configParam;
		previous = previousParam;
	}

	public void uncaughtException(Thread thread, Throwable e) {
		// A failed save is only logged, so the toast and the previous handler still run.
		try {
			saveStacktrace(thread, e);
		} catch (Exception ex) {
			Log.e(AppLogTags.CRASH_TAG, "Could not save stack trace", ex);
		}
		if (config.displayMode() == DisplayMode.TOAST) {
			showToast();
		}
		// Null when no handler was installed before; then nothing runs after the toast.
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}

	void saveStacktrace(Thread thread, Throwable e) throws Exception {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		writer.println(new Date() + " thread " + thread.getName());
		e.printStackTrace(writer);
		writer.flush();
		// The millisecond time in the name gives each crash its own file, as
		// stack-<millis>.stacktrace.
		FileOutputStream out = context.openFileOutput("stack-" + System.currentTimeMillis()
				+ ".stacktrace", Context.MODE_PRIVATE);
		try {
			out.write(text.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// The count includes the file just written.
		Log.e(AppLogTags.CRASH_TAG, "saved stack trace, " + getStacktraceFiles().length + " stored");
	}

	/** Names of the saved stack traces in the app's files. */
	String[] getStacktraceFiles() {
		String[] names = context.getFilesDir().list(new StacktraceFileFilter(this));
		// File.list gives null when the directory cannot be read; the empty array keeps callers'
		// length checks working.
		return names == null ? new String[0] : names;
	}

	/**
	 * The crashing thread may be the main thread, whose looper no longer runs, so the toast gets
	 * its own looper thread; the wait lets it show before the previous handler ends the process.
	 */
	void showToast() {
		Thread toastThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				CrashToast.showCrashToast(context, config.toastTextId(), Toast.LENGTH_LONG);
				Looper.loop();
			}
		};
		// Daemon, so its endless looper does not keep the JVM from exiting.
		toastThread.setDaemon(true);
		toastThread.start();
		try {
			// An interrupt only cuts the wait short; the previous handler is still called.
			Thread.sleep(TOAST_WAIT_MS);
		} catch (InterruptedException ex) {
		}
	}
}
