/*
 * Shows the license text in an alert dialog as soon as the activity is created. Accept is handled
 * by ShortcutClickListener, and Decline finishes the activity.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class LicenseActivity extends Activity {

	public static final String LICENSE_TEXT =
		    "By clicking on \"Accept\" you confirm that: \n"
		    	 + "\n"
		    	 + "1.	You will recieve a FindMyCar icon on your homepage. pressing it will allow you to always find your parked car...";
	
	/**
	 * Builds a name of the form package:type/name, such as "app:string/title", and looks up its
	 * id; getIdentifier returns 0 when no such resource exists.
	 */
	public int getResourceId(String pPackageName, String pResourcename,
			String pVariableName) {
		final String resName = pPackageName + ":" + pResourcename + "/" + pVariableName;
		return getApplicationContext().getResources().getIdentifier(resName,
				null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("License Agreement");
		alertDialog.setMessage(LICENSE_TEXT);

		alertDialog.setButton("Accept", new ShortcutClickListener(this));
		alertDialog.setButton2("Decline", new DeclineClickListener(this));
		alertDialog.show();
	}

	
}
