/*
 * Static helper reporting whether an active network exists; it returns false when the connectivity
 * service is unavailable.
 */
package com.lorbera.call2;

import android.content.Context;
import android.net.ConnectivityManager;

public class Utils {

	/**
	 * Check if Internet is available
	 * 
	 * @return boolean
	 */
	public static boolean isConnection(Context context) {
        ConnectivityManager connectivityMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityMgr != null && connectivityMgr.getActiveNetworkInfo() != null);
	}
	
}
