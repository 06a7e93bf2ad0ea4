/*
 * Static helpers for a Wi-Fi connectivity check, dp-to-pixel conversion, readable file sizes and
 * clock-style durations. The duration formatters share padTwoDigits and show hours only when there
 * is at least one. Failures in the Wi-Fi and dp helpers are caught and give false or 0 rather than
 * throwing.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import com.zenrelix.call.recorder.callsbox.DebugFlags;

public class ConnectionPolicy {

    public static boolean isWifiConnected(Context context) {
        try {
            // On API 29 and above, the active network must offer internet, be validated and use
            // Wi-Fi transport. Older versions only check that Wi-Fi is enabled and associated with
            // a network.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities nwc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                boolean connected = false;
                if (nwc != null
                        && nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ) {
                    connected = true;
                }
                if (DebugFlags.DEBUG) Log.d("Util", "Wifi connected: " + connected);
                return connected;
            } else {
                WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager.isWifiEnabled()) {
                    WifiInfo info = mWifiManager.getConnectionInfo();
                    boolean connected = false;
                    // A network id of -1 means Wi-Fi is on but not joined to any network.
                    if (info.getNetworkId() == -1) {
                        connected = false;
                    } else {
                        connected = true;
                    }
                    return connected;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
        // Reached only after an exception has been reported, so an error counts as no Wi-Fi.
        return false;
    }

    /**
     * Returns 0 for a null context or on failure. For example, 16 dp at a density of 2.0 gives 32
     * px.
     */
    public static float dpToPx(float valueInDp, Context context) {
        float ret = 0;
        try {
            if (context != null) {
                ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp,
                        context.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Example: 1536 with si false gives unit 1024 and exp = floor(log 1536 / log 1024) = 1, so the
     * prefix is "Ki" and the result is "1.5 KiB". With si true, the same value gives "1.5 kB".
     * Sizes below the unit print as plain bytes, such as "999 B".
     */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        // exp is 1 for kilo, so the letter is taken at index exp-1; "Ki" style prefixes are used
        // only in binary mode.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can differ from a dot.
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * Example: 3725 s gives 1 hour with 125 s left, then 2 minutes and 5 seconds, so the result is
     * "01:02:05". 125 s gives "02:05", because zero hours are left out.
     */
    public static String formatSeconds(int timeInSeconds)
    {
        int secondsLeft = timeInSeconds;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        hours = secondsLeft / 3600;
        secondsLeft = secondsLeft - hours * 3600;
        minutes = secondsLeft / 60;
        seconds = secondsLeft - minutes * 60;

        String formattedTime = "";

        if ( hours > 0) {
            formattedTime = formattedTime + padTwoDigits(hours) + ":";
        }
        formattedTime = formattedTime + padTwoDigits(minutes) + ":";
        formattedTime = formattedTime + padTwoDigits(seconds);

        return formattedTime;
    }

    /**
     * Single digits get a leading zero (7 → "07"); values of 10 or more are returned unchanged, so
     * 100 hours prints as "100".
     */
    public static String padTwoDigits(int inputNumber)
    {
        if( inputNumber == 0)
            return "00";

        int zeroNum = inputNumber/10;

        if( zeroNum == 0)
        {
            return "0"+inputNumber;
        }else {
            return String.valueOf(inputNumber);
        }
    }

    public static String formatMillis(int timeInMillis)
    {
        int secondsLeft = timeInMillis;
        int hours = 0;
        int minutes = 0;
        int seconds = 1;

        // The value is cut to whole seconds before splitting, so 61,999 ms gives 61 s and prints
        // as "01:01".
        secondsLeft = secondsLeft/ 1000;
        hours = secondsLeft / 3600;
        secondsLeft = secondsLeft - hours * 3600;
        minutes = secondsLeft / 60;
        seconds = secondsLeft - minutes * 60;

        String formattedTime = "";

        if( hours > 0) {
            formattedTime = formattedTime + padTwoDigits(hours) + ":";
        }
        formattedTime = formattedTime + padTwoDigits(minutes) + ":";
        formattedTime = formattedTime + padTwoDigits(seconds);

        return formattedTime;
    }
}
