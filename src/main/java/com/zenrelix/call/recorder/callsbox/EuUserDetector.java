/*
 * Decides whether to treat the user as located in the listed countries, returning false at once
 * when the stored "termsAccepted" flag is set. Otherwise it tries three signals in order: SIM
 * country, then network country, then the default time zone id, returning true on the first match.
 * When nothing matches, the result is the isError flag. That flag is true if the SIM lookup threw,
 * if the network lookup threw, or if the time zone check threw or found a short id.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class EuUserDetector {

    @SuppressLint("DefaultLocale")
    public static boolean isEuUser(Context context) {
        // Stays set unless the SIM check succeeds and the later checks run without error
        boolean isError = true;
        SharedPreferences prefs = context.getSharedPreferences(
                "CookiePolicyPreferences", Context.MODE_PRIVATE);

        // Once the terms are accepted, none of the country checks run.
        boolean isAccepted = prefs.getBoolean("termsAccepted", false);
        if (isAccepted) {
            return false;
        }
        // The list is rebuilt on each call, and matching ignores case.
        List<String> euList = new ArrayList<String>();
        euList.add("AT");
        euList.add("BE");
        euList.add("BG");
        euList.add("HR");
        euList.add("CY");
        euList.add("CZ");
        euList.add("DK");
        euList.add("EE");
        euList.add("FI");
        euList.add("FR");
        euList.add("GF");
        euList.add("PF");
        euList.add("TF");
        euList.add("DE");
        euList.add("GR");
        euList.add("HU");
        euList.add("IE");
        euList.add("IT");
        euList.add("LV");
        euList.add("LT");
        euList.add("LU");
        euList.add("MT");
        euList.add("NL");
        euList.add("PL");
        euList.add("PT");
        euList.add("RO");
        euList.add("SK");
        euList.add("SI");
        euList.add("ES");
        euList.add("SE");
        euList.add("ES");
        euList.add("GB");
        euList.add("RS");

        // Check SIM card country
        try {
            String iso = null;
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            iso = teleMgr.getSimCountryIso();
            // A code of any length other than two is ignored and falls through to the network
            // check; isError is still cleared below.
            if (iso != null && iso.length() == 2) {
                iso = iso.toUpperCase();

                for (int i = 0; i < euList.size(); i++) {
                    if (euList.get(i).equalsIgnoreCase(iso)) {
                        Log.v("CookiePolicy", "is EU User (sim)");
                        return true;
                    }
                }
            }
            // Reached only when the SIM lookup did not throw, whether or not a code matched.
            isError = false;
        } catch (Exception e) {

        }

        // If we couldn't find it, check network country
        try {
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // CDMA phones skip the network country lookup and go straight to the time zone check.
            if (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String iso = teleMgr.getNetworkCountryIso();
                if (iso != null && iso.length() == 2) {
                    iso = iso.toUpperCase();

                    for (int i = 0; i < euList.size(); i++) {
                        if (euList.get(i).equalsIgnoreCase(iso)) {
                            Log.v("CookiePolicy", "is EU User (net)");
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure here forces the error result even when the SIM lookup succeeded.
            isError = true;
        }

        // If we couldn't find it, check time zone
        try {
            String timeStr = TimeZone.getDefault().getID();
            timeStr = timeStr.toLowerCase();
            // Ids shorter than 10 characters, such as "utc", count as errors. An id like
            // "europe/paris" (12 characters after lowercasing) matches on "euro".
            if (timeStr.length() >= 10) {
                if (timeStr.contains("euro")) {
                    Log.v("CookiePolicy", "is EU User (time)");
                    return true;
                }
            } else {
                isError = true;
            }
        } catch (Exception e) {
            isError = true;
        }

        // Example: SIM "US", network "US" and zone "America/New_York" (16 characters, no "euro")
        // leave isError false and return false. With zone "UTC" the same device returns true.
        if (isError) {
            Log.v("CookiePolicy", "is EU User (err)");
            return true;
        }


        return false;
    }
}
