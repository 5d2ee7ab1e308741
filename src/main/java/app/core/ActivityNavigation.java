/*
 * Thin static wrappers that pass up-navigation calls straight to the given Activity and read a
 * parent activity name from an ActivityInfo, with no checks or added logic.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

class ActivityNavigation {

	public static Intent getParentIntent(Activity activity) {
		return activity.getParentActivityIntent();
	}

	public static boolean shouldRecreateTaskOnUp(Activity activity, Intent upIntent) {
		return activity.shouldUpRecreateTask(upIntent);
	}
	
	public static void navigateUp(Activity activity, Intent upIntent) {
		activity.navigateUpTo(upIntent);
	}

    public static String getParentActivityName(ActivityInfo info) {
    	return info.parentActivityName;
    }

}
