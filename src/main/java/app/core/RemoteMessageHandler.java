/*
 * Exchanges string payloads with a remote service through Messengers, with a MessengerHost
 * supplying the messengers, log tag and debug switch. Incoming messages with code 3 carry a "data"
 * string, which MessageCodec decodes and the host receives as properties. sendData wraps a string
 * the same way, with replyTo set to the client messenger. While the service messenger is still
 * null, the string is stored in pendingData and a ResendTask is scheduled 500 ms later on a shared
 * daemon timer. unregister sends code 2 to the service.
 */
package app.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;

/**
 * Handler that exchanges data messages with a remote service messenger.
 */
public class RemoteMessageHandler extends Handler {

	/**
	 * Every method dereferences host, so it must be non-null.
	 */
	private MessengerHost host = null;

	public RemoteMessageHandler(MessengerHost callback) {
		host = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " handleMessage enter");

		switch (msg.what) {
		// Code 3 is the same data code that sendData uses for outgoing messages.
		case 3:
			String dataString = msg.getData().getString("data");
			if (host.isDebugEnabled())
				Log.i(host.getLogTag(), this.getClass().getName() + " dataString" + dataString);
			host.reportProperties(MessageCodec.decode(dataString));
			break;
		default:
			// Any other code falls through to the default Handler behaviour.
			super.handleMessage(msg);
		}

		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " handleMessage exit");
	}

	/**
	 * Only the latest unsent string is kept; a second delayed call overwrites it before the retry
	 * fires.
	 */
	String pendingData;

	/** One timer thread for the retries of all handlers. */
	private static final Timer resendTimer = new Timer(true);

	public boolean sendData(String data) {
		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " sendMessage enter");
		try {
			Bundle dataBundle = new Bundle();
			dataBundle.putString("data", data);
			Message msg = new Message();
			msg.setData(dataBundle);
			msg.replyTo = host.getClientMessenger();
			msg.what = 3;
			if (host.getServiceMessenger() != null) {
				host.getServiceMessenger().send(msg);
				if (host.isDebugEnabled())
					Log.i(host.getLogTag(), this.getClass().getName() + " sendMessage Message: " + data);
			} else {
				pendingData = data;
				if (host.isDebugEnabled())
					Log.i(host.getLogTag(),
							this.getClass().getName() + " sendMessage delayed");
				resendTimer.schedule(new ResendTask(this), 500);
			}
			if (host.isDebugEnabled())
				Log.i(host.getLogTag(), this.getClass().getName() + " sendMessage exit");
			// A delayed send still returns true; false comes only from a RemoteException.
			return true;
		} catch (RemoteException e) {
			if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " sendMessage exit");

			return false;
		}
	}

	public void unregister() {
		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " unregistrate enter");

		if (host.getServiceMessenger() != null) {
			try {
				// The code 2 message carries no data bundle, only the client messenger in replyTo.
				Message msg = Message.obtain(null, 2);
				msg.replyTo = host.getClientMessenger();
				host.getServiceMessenger().send(msg);
			} catch (RemoteException e) {
			}
		}

		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " unregistrate enter");
	}
}
