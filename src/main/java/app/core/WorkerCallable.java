/*
 * Runs an AsyncLoader's load on a worker thread at background priority and passes the result to
 * deliverResult.
 */
package app.core;

import android.os.Process;

class WorkerCallable extends AsyncLoader.WorkerBase {

	final AsyncLoader owner;
	WorkerCallable(AsyncLoader asyncLoader) {
		owner = asyncLoader;
	}
	@Override
	public Object call() {
		owner.running.set(true);
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		return owner.deliverResult(owner.load(params));
	}
}
