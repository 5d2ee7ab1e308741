package app.core;

import android.os.Messenger;

import java.util.Properties;

/**
 * Side of a client that binds to MobilityService: keeps the messengers, the connection and the
 * incoming handler, and takes the status properties the service sends.
 */
public interface MessengerHost {

	/**
	 * Set to null when the service disconnects.
	 */
	void setServiceMessenger(Messenger serviceMessenger);

	Messenger getServiceMessenger();

	void setClientMessenger(Messenger clientMessenger);

	/**
	 * Sent as replyTo in onServiceConnected, so it must be set before the service connects.
	 */
	Messenger getClientMessenger();

	void reportProperties(Properties p);

	boolean isDebugEnabled();

	String getLogTag();

	void setServiceConnection(MobilityServiceConnection serviceConnection);

	MobilityServiceConnection getServiceConnection();

	void setIncomingHandler(RemoteMessageHandler handler);

	RemoteMessageHandler getIncomingHandler();
}
