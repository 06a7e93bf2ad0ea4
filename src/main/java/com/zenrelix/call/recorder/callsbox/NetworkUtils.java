/*
 * Static helpers that check Wi-Fi, convert dp to pixels and format durations and byte counts as
 * text. formatMillisToTime and formatSecondsToTime build their output from padTwoDigits.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;


public class NetworkUtils {

    /**
     * Check if the device is connected to Wi-Fi
     *
     * @return true if connected to Wi-Fi, false otherwise
     */
    public static boolean isWifiConnected(Context context) {
        boolean wifiConnected = false;
        try {
            // API 29 and above use NetworkCapabilities and require a validated, internet-capable
            // Wi-Fi transport. Older levels only check that the Wi-Fi adapter has joined a
            // network.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                wifiConnected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)  &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)  &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                if (DebugFlags.DEBUG) {
                    Log.d("Util", "Wifi connected: " + wifiConnected);
                }
                return wifiConnected;
            }
            else {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) { // Wi-Fi adapter is ON
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getNetworkId returns -1 when the adapter is on but not joined to a network.
                    return wifiInfo.getNetworkId() != -1;
                } else {
                    return false; // Wi-Fi adapter is OFF
                }
            }
        }
        catch (Exception e) {
            // Any exception is reported, and the method then returns false.
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
        return false;
    }

    public static String padTwoDigits(int num) {
        String padded;
        if (num == 0) {
            padded = "00";
        } else if ((num/10) == 0) {
            padded = "0" + num;
        } else {
            padded = String.valueOf(num);
        }

        return padded;
    }

    public static float dpToPx(float dp, Context context){
        // Stays 0 when context is null or the conversion throws.
        float result = 0;

        if(context != null){
            try {
                result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String formatMillisToTime(int millis) {
        // Integer division drops leftover milliseconds. For example, 3,725,999 ms gives 3725 s,
        // which splits into 1 h, 2 min and 5 s and returns "01:02:05".
        int totalSeconds = millis / 1000;

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        // Hours appear only when nonzero, so 65,000 ms gives "01:05".
        if (hours > 0) {
            return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        } else {
            return padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        }
    }

    public static  String formatSecondsToTime(int totalSeconds) {

        // Same split as formatMillisToTime but starting from seconds. For example, 59 gives
        // "00:59" and 3600 gives "01:00:00".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        } else {
            return padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes. For example, 1536 with si false gives
        // exp 1, the prefix "Ki" and "1.5 KiB", while si true gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
