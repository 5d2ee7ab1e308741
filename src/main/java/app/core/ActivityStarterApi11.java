/*
 * Passes the intents to Context.startActivities, which starts them all as one stack.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

class ActivityStarterApi11 {
    public static void startActivities(Context context, Intent[] intents) {
        context.startActivities(intents);
    }
}
