package app.core;

import java.util.TimerTask;

/**
 * Retries the payload RemoteMessageHandler.sendData kept while no service messenger was set.
 */
public class ResendTask extends TimerTask {

	private RemoteMessageHandler handler;

	public ResendTask(RemoteMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		// Taken and cleared before sending, so a payload that sendData keeps again is not wiped
		// afterwards.
		String data = handler.pendingData;
		handler.pendingData = null;
		// a later timer of the same payload finds it taken
		if (data != null)
			handler.sendData(data);
	}
}
