/*
 * On a dialog click, asks the launcher to add a home-screen shortcut that opens the NavigateToCar
 * activity of this package, then starts the mobility service and closes the license activity. The
 * which argument is ignored, so every button wired to this listener acts the same.
 */
package app.core;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

	class ShortcutClickListener implements DialogInterface.OnClickListener {
		final LicenseActivity activity;
	
		ShortcutClickListener(LicenseActivity activityParam) {
		activity = activityParam;
	}
	@Override
		public void onClick(DialogInterface dialog, int which) {
		
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		ApplicationInfo ai = activity.getApplicationInfo();
		        
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Find My Car");
		// With duplicate set to false, the launcher is asked not to add a second shortcut of the
		// same name.
		shortcutIntent.putExtra("duplicate", false);  
		                      
		String clsName = "fenronor.pd.service.NavigateToCar";
		ComponentName shortcutTarget = new ComponentName(ai.packageName, clsName);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(Intent.ACTION_MAIN).setComponent(shortcutTarget));
			                
		// Obtain icon resource of application package to be used as an icon
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext( activity.getApplicationContext(), activity.getResourceId(activity.getApplicationContext().getPackageName(), "drawable", "findmycar"));
		          
		// The icon is the drawable named findmycar, resolved through the activity's resource
		// lookup.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		activity.sendBroadcast(shortcutIntent);                                      
		        
		// get the service started
		Intent intent = new Intent("fenronor.pd.service.MobilityService");
		intent.setClassName(activity.getPackageName(), "fenronor.pd.service.MobilityService");
		activity.startService(intent);   
		// finish comes last, after the broadcast and the service start that use the activity as
		// their context.
		activity.finish();
	}
}
