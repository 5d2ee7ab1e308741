/*
 * Handles a click on the settings button by giving a short vibration and then bringing up the
 * settings screen from the reminder activity.
 */
package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

public class SettingsButtonListener implements View.OnClickListener {
    /**
     * Serves as the launching context for the settings intent and as the activity that starts it.
     */
    final ParkingReminderActivity activity;

    public SettingsButtonListener(ParkingReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ((Vibrator) ParkingReminderActivity.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
        // The vibration just before this reads the activity class's static appContext, so that
        // field must be set before any click; the pulse lasts 50 ms.
        Intent intent = new Intent(this.activity, SettingsActivity.class);
        // REORDER_TO_FRONT brings an existing settings activity forward instead of starting a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.activity.startActivity(intent);
    }
}
