/*
 * Reports whether the device has a connected network, and which type it is, so callers can check
 * before going online.
 */
package com.veldetix.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetBroadcastReceiver {

    /**
     * -1 表示无网络, 否则为当前网络的类型
     */
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, and a network that is present but not connected also
        // counts as none and returns -1.
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return -1;
    }
}
