package app.core;

import fenronor.pd.service.MobilityService;

/**
 * Wraps playSound(SOUND_GPS_ERROR) so it can be passed where a Runnable is expected.
 */
public class ServiceStartRunnable implements Runnable {
	final MobilityService service;
	public ServiceStartRunnable(MobilityService _service) {
		service = _service;
	}
	@Override
	public void run() {
		MobilityService.playSound(MobilityService.SOUND_GPS_ERROR);
	}
}
