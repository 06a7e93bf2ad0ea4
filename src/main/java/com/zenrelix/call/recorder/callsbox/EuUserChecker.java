/*
 * Decides whether the user should be treated as being in a listed region for a cookie-policy
 * prompt. It checks, in order, a saved acceptance flag, the SIM country, the network country and
 * the time-zone ID, and returns as soon as one of them matches. A saved acceptance returns false
 * at once. A step that throws or is inconclusive sets a flag, and that flag makes the method
 * return true when nothing else matched.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class EuUserChecker {


    public static boolean isEuUser(Context context)
    {
        boolean termsAccepted = false;
        SharedPreferences prefs =
                context.getSharedPreferences("CookiePolicyPreferences",
                        Context.MODE_PRIVATE);

        termsAccepted = prefs.getBoolean("termsAccepted", false);

        // Once the stored flag is true, no device checks run, so the result is false wherever the
        // device is.
        if (termsAccepted) {
            return false;
        }

        // Entries are compared case-insensitively against the two-letter ISO code read from
        // telephony.
        List<String> euCodes = new ArrayList<String>();

        euCodes.add("AT");
        euCodes.add("BE");
        euCodes.add("BG");
        euCodes.add("HR");
        euCodes.add("CY");
        euCodes.add("CZ");
        euCodes.add("DK");
        euCodes.add("EE");
        euCodes.add("FI");
        euCodes.add("FR");
        euCodes.add("GF");
        euCodes.add("PF");
        euCodes.add("TF");
        euCodes.add("DE");
        euCodes.add("GR");
        euCodes.add("HU");
        euCodes.add("IE");
        euCodes.add("IT");
        euCodes.add("LV");
        euCodes.add("LT");
        euCodes.add("LU");
        euCodes.add("MT");
        euCodes.add("NL");
        euCodes.add("PL");
        euCodes.add("PT");
        euCodes.add("RO");
        euCodes.add("SK");
        euCodes.add("SI");
        euCodes.add("ES");
        euCodes.add("SE");
        euCodes.add("ES");
        euCodes.add("GB");
        euCodes.add("RS");

        boolean errorDetected = false;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(context.TELEPHONY_SERVICE);
            String simIso = tm.getSimCountryIso();
            if (simIso != null)
            {
                // Only a two-letter code is compared; an empty or other-length string skips the
                // loop without setting the error flag.
                if (simIso.length() == 2) { // SIM country code is available
                    String countryCode = simIso.toUpperCase();
                    for (int i =0; i<euCodes.size(); i++) {
                        if (euCodes.get(i).equalsIgnoreCase(countryCode)) {
                            Log.v("CookiePolicy", "is EU User (sim)");
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // A thrown exception, such as from a null manager, doesn't stop the method; it falls
            // through to the next check but pushes the final answer to true.
            errorDetected = true;
        }

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(context.TELEPHONY_SERVICE);

            // The network country is read only for non-CDMA phones; CDMA devices go straight to
            // the time-zone check.
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkIso = tm.getNetworkCountryIso();
                if (networkIso != null) {
                    if (networkIso.length() == 2) { // network country code is available
                        String countryCode = networkIso.toUpperCase();
                        for (int i = 0; i < euCodes.size(); i++) {
                            if (euCodes.get(i).equalsIgnoreCase(countryCode)) {
                                Log.v("CookiePolicy", "is EU User (net)");
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            errorDetected = true;
        }

        try {
            String timeZone = TimeZone.getDefault().getID().toLowerCase();
            // IDs shorter than ten characters, such as "utc" or "gmt", count as inconclusive and
            // set the error flag; a longer ID like "europe/paris" matches through "euro".
            if (timeZone.length() >= 10) {
                if (timeZone.contains("euro")) {
                    Log.v("CookiePolicy", "is EU User (time)");
                    return true;
                }
            } else {
                errorDetected = true;
            }
        } catch (Exception e) {
            errorDetected = true;
        }

        // Reached only when no check matched; SIM "us" on a CDMA phone with zone
        // "america/new_york" returns false, while zone "UTC" returns true.
        if (errorDetected) {
            Log.v("CookiePolicy", "is EU User (err)");
            return true;
        }
        return false;
    }
}
