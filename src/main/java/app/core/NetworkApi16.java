/*
 * Lets the platform decide whether the active network is metered.
 */
package app.core;

import android.net.ConnectivityManager;

class NetworkApi16 {
	public static boolean isMetered(ConnectivityManager cm) {
		return cm.isActiveNetworkMetered();
	}
}
