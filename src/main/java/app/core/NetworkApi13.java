package app.core;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Metered check with the network types known from API 13 (Bluetooth and Ethernet added).
class NetworkApi13 {
	public static boolean isMetered(ConnectivityManager cm) {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && (ni.getType() == ConnectivityManager.TYPE_BLUETOOTH
				|| ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
			// Bluetooth tethering and Ethernet count as unmetered; every other type goes to the
			// API 8 rules.
			return false;
		}
		return NetworkApi8.isMetered(cm);
	}
}
