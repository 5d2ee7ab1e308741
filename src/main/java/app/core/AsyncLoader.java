/*
 * Runs loads one at a time, in the order they are submitted, on a single background thread shared
 * by every loader. Results are posted to the main looper, where running is cleared before onLoaded
 * sees the result.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs load(params) on a background thread (WorkerCallable) and hands the result to onLoaded on
 * the main thread.
 */
abstract class AsyncLoader {

	private static final Executor executor = Executors.newSingleThreadExecutor();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	final AtomicBoolean running = new AtomicBoolean();

	abstract Object load(Object[] params);

	abstract void onLoaded(Object result);

	public final void execute(Object... params) {
		WorkerCallable worker = new WorkerCallable(this);
		worker.params = params;
		// The FutureTask holds any exception the worker throws, so the exception never reaches the
		// executor's thread.
		executor.execute(new FutureTask<Object>(worker));
	}

	Object deliverResult(final Object result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				running.set(false);
				onLoaded(result);
			}
		});
		return result;
	}

	abstract static class WorkerBase implements Callable<Object> {
		Object[] params;
	}
}
