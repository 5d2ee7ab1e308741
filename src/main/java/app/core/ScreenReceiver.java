package app.core;

import fenronor.pd.service.MobilityService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the service's sleep mode in step with the screen: on while the screen is off.
 */
public class ScreenReceiver extends BroadcastReceiver
{
	final MobilityService service;
	public ScreenReceiver(MobilityService _service) {
		service = _service;
	}
	/**
	 * Sleep mode is set through the static setter. Any other action leaves it unchanged.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			MobilityService.setSleepModeOn(true);
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			MobilityService.setSleepModeOn(false);
		}
	}
}
