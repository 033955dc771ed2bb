/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, for
 * callers without a Context. activeNetwork() finds the running application by reflection and asks
 * its ConnectivityManager for the active network, and both public checks start from that result.
 */
package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context; the running application is looked up instead.
 */
public final class ConnectivityUtil {

    private static NetworkInfo activeNetwork() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = app == null ? null : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            // A failed lookup gives null, like a missing application or service, and both checks
            // read null as not connected.
            return null;
        }
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        // Only a connected network whose type is Wi-Fi counts, so a mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
