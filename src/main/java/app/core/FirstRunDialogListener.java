package app.core;

import fenronor.pd.service.babyreminder.StartActivity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Declining keeps the first-run flag set, so the terms show again at the next launch, then closes
 * the start activity.
 */
public class FirstRunDialogListener implements DialogInterface.OnClickListener {

    final StartActivity activity;

    public FirstRunDialogListener(StartActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = StartActivity.getPrefs(activity); 
        // Uses commit, not apply, so the flag is written synchronously before finish.
        prefs.edit().putBoolean("PrefBoolFirstRun", true).commit();
        activity.finish();
    }

}
