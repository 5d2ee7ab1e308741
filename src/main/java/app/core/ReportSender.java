package app.core;

import fenronor.pd.service.MobilityService;

import android.util.Log;

/**
 * Sends the reporter's current report (MessageReporter.startReporting holds the wake and Wi-Fi
 * locks for it) to php/services/p_f_ed.php, leaves a non-empty reply as the reporter's pending
 * message for the main loop, and releases the locks. Traffic reports and the other reports count
 * their own message indices, which are kept across restarts.
 */
public class ReportSender implements Runnable {

	private static final String LOG_TAG = "MobilityReport";

	private MessageReporter reporter;

	public ReportSender(MessageReporter _reporter) {
		reporter = _reporter;
	}

	@Override
	public void run() {
		try {
			String messageType = reporter.type;
			int index;
			// The reporter is made before the service loads its stored values, so the stored index
			// is read again here.
			synchronized (reporter) {
				if ("TrafficReport".equals(messageType)) {
					index = MobilityService.loadInt("mTrafficMessageIndex", reporter.trafficIndex);
					// The loaded index is sent and the next one stored: a stored 5 sends message 5
					// and saves 6.
					reporter.trafficIndex = index + 1;
					MobilityService.saveInt("mTrafficMessageIndex", reporter.trafficIndex);
				} else {
					index = MobilityService.loadInt("ReporterMessageIndex", reporter.reporterIndex);
					reporter.reporterIndex = index + 1;
					MobilityService.saveInt("ReporterMessageIndex", reporter.reporterIndex);
				}
			}
			String url = reporter.buildQuery(messageType, index);
			if ((MobilityService.debugFlags & MobilityService.DEBUG_LOG) > 0)
				Log.i(LOG_TAG, "sending " + messageType + " " + url);

			String reply = ServerFetcher.fetch(url, LOG_TAG, 8000);
			// An empty or blank reply leaves any earlier pending message in place.
			if (reply != null && reply.trim().length() > 0)
				reporter.pendingMessage = reply.trim();
		} finally {
			// Runs even when the fetch throws; isHeld is checked first because releasing a lock
			// that is not held throws.
			if (reporter.wakeLock.isHeld())
				reporter.wakeLock.release();
			if (reporter.wifiLock.isHeld())
				reporter.wifiLock.release();
		}
	}
}
