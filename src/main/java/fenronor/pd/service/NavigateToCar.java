package fenronor.pd.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the Find My Car shortcut: asks the service to navigate to the parked car and closes.
 */
public class NavigateToCar extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent("fenronor.pd.service.NAVIGATE_TO_CAR");
		// The explicit class name routes the intent only to MobilityService in this package.
		intent.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");
		startService(intent);
		// Closes at once: this activity only forwards the request.
		finish();
	}
}
