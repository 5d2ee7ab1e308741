package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

public class ParkingAlertClickListener implements View.OnClickListener {
    final ParkingReminderActivity activity;

    public ParkingAlertClickListener(ParkingReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ((Vibrator) ParkingReminderActivity.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
        Intent intent = new Intent(this.activity, SettingsActivity.class);
        // Flag 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing settings activity is
        // brought forward instead of a second copy being started.
        intent.addFlags(131072);
        this.activity.startActivity(intent);
    }
}
