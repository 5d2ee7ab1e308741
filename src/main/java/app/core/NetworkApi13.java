package app.core;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Metered check with the network types known from API 13 (Bluetooth and Ethernet added).
class NetworkApi13 {
	public static boolean isMetered(ConnectivityManager cm) {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return true;
		}

		switch (ni.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_WIMAX:
				return true;
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_BLUETOOTH:
			case ConnectivityManager.TYPE_ETHERNET:
				return false;
			default:
				return true;
		}
	}
}
