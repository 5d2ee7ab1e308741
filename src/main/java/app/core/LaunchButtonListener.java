/*
 * Handles a button tap by giving a brief vibration and then opening the companion app if it is
 * installed, or a web link in the browser if it is not.
 */
package app.core;

import fenronor.pd.service.babyreminder.ParkingReminderActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

public class LaunchButtonListener implements View.OnClickListener {

    final ParkingReminderActivity activity;
    public LaunchButtonListener(ParkingReminderActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        Vibrator vibrator = (Vibrator) ParkingReminderActivity.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration lasts 50 milliseconds and happens on every tap, before either launch path.
        vibrator.vibrate(50);
        
        // The return inside this branch means the browser path runs only when the companion check
        // is false.
        if(ParkingReminderActivity.isCompanionInstalled(activity)) {
            // It can be null if the package has no launcher activity, and then addCategory throws.
            Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.telmap.d2c.il");
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(launcher);
            return;
        }
        
        //Open the companion's web link
        Intent intentBrowse = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with this URI lets whichever installed app handles the link open it.
        intentBrowse.setData(Uri.parse("http://www.onmyway.co.il/api/v1/links/Launch?affiliateId=1&linkId=5&userId=&latitude=&longitude"));
        activity.startActivity(intentBrowse);
    }
    
}
