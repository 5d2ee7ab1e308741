/*
 * Entry screen that makes the user accept the terms of use before the app is used. When the
 * first-run flag is missing or true, it shows a dialog with the terms and hands Accept and Decline
 * to listener objects that receive this activity. Otherwise it opens ParkingReminderActivity
 * straight away and finishes itself.
 */
package fenronor.pd.service.babyreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.core.AcceptButtonListener;
import app.core.FirstRunDialogListener;

public class StartActivity extends Activity {
	
	/**
	 * Set only when the main screen is opened; it stays null while the terms dialog is showing.
	 */
	public Intent intent;
	/**
	 * Full terms text shown as the dialog message.
	 */
	public static final String TERMS_TEXT = "By clicking on \"Accept\" you confirm that: \n\n1.\tYou have read and agreed to Our terms of use further detailed at www.company.example (\"Terms of Use\"), privacy policy further detailed at www.company.example (\"Privacy Policy\"), and copyright policy further detailed at www. company.example (\"Copyright Policy\"). The use of this application - BabyMinder (\"Application\")- is subject to Your agreement to the terms of the aforementioned Terms of Use, Privacy Policy, and Copyright Policy (collectively, the \"Agreements\"), and indicates Your consent to such terms. This summary does not replace any of the Agreements, and is intended for Your convenience only.\n\n2.\tYour use of the Application is at Your sole risk. Location and other data may not be accurate. \n\n3.\tYou agree to use the Application solely in accordance with any applicable law, including all laws and regulations governing transportation. \n\n4.\tWe have neither control over nor responsibility for the online connection required to use the Application in any way nor control over or responsibility for any disruption, failure or breakdown of such online connection. \n\n5.\tThe Application is distributed without any warranty, and only in the hope it will be useful. For more details see the Terms of Use. \n\n6.\tYou hereby confirm that You own all exclusive rights to any data and/or information and/or content which you provide to Us through the Application (collectively, the \"Content\"), and may license such rights to Us. You keep all title and rights to the Content, but You grant Us a worldwide, free, non-exclusive, irrevocable, transferrable and perpetual license to use, copy, distribute, create derivate works of, publicly display, publicly perform, sub-license and exploit in any other manner the Content. Subject to the aforementioned, We and Our licensors keep all title and rights to the Application's database, which You may use for non-commercial and private purposes only. \n\n7.\tNeither We nor any of Our shareholders, directors, employees, advisors, service providers (including anyone on behalf of any of them) shall be liable to You and/or to any third party for any reason whatsoever, as a result of usage of the Application. You hereby irrevocably release all of the above from any liability of any kind, for any consequences arising out of any use of the Application, including without limitation for any loss of profit, damage to reputation, fee, expense, and any kind of damage (whether direct or indirect and/or financial or non-financial).\n";
	/**
	 * Preference key whose absence counts as a first run; nothing in this class sets it.
	 */
	public static final String FIRST_RUN_KEY = "PrefBoolFirstRun";
	
	private SharedPreferences prefs;
	
	/**
	 * Static accessor that lets code holding this activity reach its preferences.
	 */
	public static SharedPreferences getPrefs(StartActivity act){
		return act.prefs;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to true, so a fresh install with no stored value shows the dialog.
		if(prefs.getBoolean(FIRST_RUN_KEY, true)){
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle("Terms of use");
			dlg.setMessage(TERMS_TEXT);
			// setButton sets the positive button and setButton2 the negative one; both listeners
			// receive this activity.
			dlg.setButton("Accept", new AcceptButtonListener(this));
			dlg.setButton2("Decline", new FirstRunDialogListener(this));
			dlg.show();
		}else{
			intent = new Intent(this, ParkingReminderActivity.class);
			// REORDER_TO_FRONT brings an existing ParkingReminderActivity instance forward instead
			// of creating another.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so pressing back on the main
			// screen does not return here.
			finish();
		}
	}

}
