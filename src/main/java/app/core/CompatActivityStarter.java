/*
 * Starts a stack of activities through a helper chosen by the running SDK level, and returns
 * whether any helper was called.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class CompatActivityStarter {
    public static boolean startActivities(Context context, Intent[] intents) {
        return startActivities(context, intents, null);
    }

    public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityStarterApi16.startActivities(context, intents, options);
            return true;
        } else if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        } else {
            // The Honeycomb-era helper takes no options, so any bundle passed in is dropped on
            // these versions.
            ActivityStarterApi11.startActivities(context, intents);
            return true;
        }
    }
}
