/*
 * A Runnable that fetches the messenger hub's status and passes it to sendToAll on the hub's
 * handler. It logs entry and exit only while the messenger debug bit is set in
 * MobilityService.debugFlags.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public class SendToAllTask implements Runnable {
	@Override
	public void run() {
		if ((MobilityService.debugFlags&MobilityService.FLAG_MESSENGER_DEBUG) > 0) 
			Log.i("MobilitySdk",
					MobilityService.appContext.getClass().getName()+" mMessageHandlerSendToAllRunnable entry");
		// Both the handler and the status come from the same hub instance returned by
		// getMessengerHub.
		MobilityService.MessengerHub.getHandler(MobilityService.getMessengerHub()).sendToAll(MobilityService.MessengerHub.getStatus(MobilityService.getMessengerHub()));
		if ((MobilityService.debugFlags&MobilityService.FLAG_MESSENGER_DEBUG) > 0)
			Log.i("MobilitySdk",
					MobilityService.appContext.getClass().getName()+" mMessageHandlerSendToAllRunnable exit");
	}
}
