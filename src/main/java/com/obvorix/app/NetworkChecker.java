package com.obvorix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate.
 */
public final class NetworkChecker {


    // the application context, set by AudioCacheService.onCreate
    static Context context;


    @SuppressWarnings("deprecation")
    public static boolean isConnected ()
    {
        final ConnectivityManager manager;
        final NetworkInfo info;

        if (context == null)
            return false;
        manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
        }


}
