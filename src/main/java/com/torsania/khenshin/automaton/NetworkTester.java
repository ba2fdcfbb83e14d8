/*
 * Answers one yes-or-no question from the system ConnectivityManager on each call and keeps no
 * state between calls.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check done before a form is sent.
 */
public class NetworkTester {

    /**
     * True only when the active network reports itself connected.
     */
    public static boolean BasicNetworkTest(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network, which the next line reports as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
