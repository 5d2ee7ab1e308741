package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Connection to MobilityService: keeps the service messenger on the host and registers the
 * host's client messenger (what == 1) so the service answers with its status.
 */
public class MobilityServiceConnection implements ServiceConnection {

	private MessengerHost host = null;

	public MobilityServiceConnection(MessengerHost callback) {
		host = callback;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " onServiceConnected enter");

		// Stored first, since the send below reads it back from the host.
		host.setServiceMessenger(new Messenger(service));
		try {
			Message msg = Message.obtain(null, 1);
			// The service answers with its status to this messenger.
			msg.replyTo = host.getClientMessenger();
			host.getServiceMessenger().send(msg);
		} catch (RemoteException e) {
			// the service died before registration; onServiceDisconnected follows
		}

		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " onServiceConnected exit");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		if (host.isDebugEnabled())
			Log.i(host.getLogTag(), this.getClass().getName() + " onServiceDisconnected");
		// Cleared so the host sends nothing to the lost service; when the system binds again,
		// onServiceConnected runs again.
		host.setServiceMessenger(null);
	}
}
