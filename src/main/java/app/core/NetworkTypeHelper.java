/*
 * Reports whether the active connection should be treated as metered. The static block chooses one
 * MeteredCheck strategy per process from the running SDK level, and each instance's isMetered
 * delegates to that shared choice. Three strategies forward to NetworkApi classes, while the
 * oldest decides from the network type alone.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

// Picks a metered-network check by platform version.
public class NetworkTypeHelper {
	private static MeteredCheck impl;
	
	static {
        // The checks run from the highest level down, so SDK 18 takes Api16Impl rather than
        // matching the Honeycomb branch.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
        	impl=new Api16Impl();
        }
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
        	impl=new Api13Impl();
        }
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
        	impl=new Api8Impl();
        }
        else {
        	impl=new LegacyImpl();
        }
    }
	
	public boolean isMetered(ConnectivityManager cm) {
		return(impl.isMetered(cm));
	}
	
	interface MeteredCheck {
		boolean isMetered(ConnectivityManager cm);
	}
	
	static class LegacyImpl implements MeteredCheck {
		@Override
		public boolean isMetered(ConnectivityManager cm) {
			NetworkInfo ni=cm.getActiveNetworkInfo();
			
			// Having no active network also counts as metered.
			if (ni == null) {
				return true;
			}
			
			// Only Wi-Fi is reported as unmetered; mobile and every other type return true.
			switch (ni.getType()) {
				case ConnectivityManager.TYPE_WIFI: {
					return false;
				}
				
				case ConnectivityManager.TYPE_MOBILE: {
					return true;
				}
				
				default: {
					return true;
				}
			}
		}
	}

	static class Api8Impl implements MeteredCheck {
		@Override
		public boolean isMetered(ConnectivityManager cm) {
			return (NetworkApi8.isMetered(cm));
		}
	}

	static class Api13Impl implements MeteredCheck {
		@Override
		public boolean isMetered(ConnectivityManager cm) {
			return (NetworkApi13.isMetered(cm));
		}
	}
	
	static class Api16Impl implements MeteredCheck {
		@Override
		public boolean isMetered(ConnectivityManager cm) {
			return (NetworkApi16.isMetered(cm));
		}
	}
}
