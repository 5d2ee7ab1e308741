package app.core;

import fenronor.pd.service.MobilityService;

/**
 * Wraps playSound(4) so it can be passed where a Runnable is expected.
 */
public class ServiceStartRunnable implements Runnable {
	final MobilityService service;
	public ServiceStartRunnable(MobilityService _service) {
		service = _service;
	}
	@Override
	public void run() {
		MobilityService.playSound(4);
	}
}
