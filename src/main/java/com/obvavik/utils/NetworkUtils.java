/*
 * Reports whether the device has a usable network by asking ConnectivityManager for the active
 * network. The result is false when the service or the active network is missing.
 */
package com.obvavik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network Utilities
 */
public class NetworkUtils {
	
	/**
	 * Utility method to indicate whether any network connection is available.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetwork = null;
		if(connectivityManager != null) {
			activeNetwork = connectivityManager.getActiveNetworkInfo();
		}
         // Returns true only when an active network exists and is both available and connected.
         return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

}
