/*
 * Checks connectivity through the application context. It can probe a TCP host and port, or read
 * the ConnectivityManager state for Wi-Fi and for the active network.
 */
package com.galrerio.android.dna.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrerio.android.dna.App;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtils extends AgentTask {
    /**
     * Returns true only if a TCP connection opens within 10 seconds. A null host, a host that
     * cannot be resolved, a refused connection or a timeout all give false. The call blocks, so it
     * must run off the main thread. A port outside 0 to 65535 throws IllegalArgumentException.
     */
    public static boolean isHostReachable(String host, int port) {
        boolean isReachable = false;
        try {
            //Create a socket with a timeout
            if (host == null) {
                return false;
            }
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);

            // Create your socket
            Socket socket = new Socket();
            int timeoutMs = 10 * 1000;   // 10 seconds
            socket.connect(socketAddress, timeoutMs);
            socket.close();

            isReachable = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isReachable;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi NetworkInfo is null on devices without Wi-Fi.
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports the active network of any type, so a mobile data connection also counts as
     * connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }

        return (networkInfo != null && networkInfo.isConnected());
    }
}
