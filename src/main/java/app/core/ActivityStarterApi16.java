/*
 * Passes the intents and launch options to Context.startActivities, which takes an options Bundle.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class ActivityStarterApi16 {
    public static void startActivities(Context context, Intent[] intents, Bundle options) {
        context.startActivities(intents, options);
    }
}
