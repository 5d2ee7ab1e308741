package fenronor.pd.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown by the service when Find My Car is pressed and no parking is stored.
 */
public class NoParkingMessage extends Activity {

	public static final String MESSAGE_TEXT = "No parking is stored yet.";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A plain TextView built in code, with no layout resource. The text is a fixed English
		// string.
		TextView text = new TextView(this);
		text.setText(MESSAGE_TEXT);
		setContentView(text);
	}
}
