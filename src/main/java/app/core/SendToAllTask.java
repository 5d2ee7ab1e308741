package app.core;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public class SendToAllTask implements Runnable {
	@Override
	public void run() {
		// The log line is written only when the messenger debug bit is set in
		// MobilityService.debugFlags.
		if ((MobilityService.debugFlags&MobilityService.FLAG_MESSENGER_DEBUG) > 0) 
			Log.i("MobilitySdk",
					MobilityService.appContext.getClass().getName()+" mMessageHandlerSendToAllRunnable entry");
		// The handler and the label are both looked up with the hub returned by getMessengerHub(),
		// and the label is passed to sendToAll().
		MobilityService.MessengerHub.getHandler(MobilityService.getMessengerHub()).sendToAll(MobilityService.MessengerHub.getLabel(MobilityService.getMessengerHub()));
		if ((MobilityService.debugFlags&MobilityService.FLAG_MESSENGER_DEBUG) > 0)
			Log.i("MobilitySdk",
					MobilityService.appContext.getClass().getName()+" mMessageHandlerSendToAllRunnable exit");
	}
}
