/*
 * Reports whether the device is a Nokia-branded or HMD Global-made phone. The brand is matched
 * case-insensitively and the manufacturer by an uppercased prefix.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Build;

/**
 * Contains utility functions.
 */
public class DeviceUtils {
    public static boolean isNokiaOrHmdDevice() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        if (brand.equalsIgnoreCase("NOKIA") || manufacturer.startsWith("HMD GLOBAL")) {
            return true;
        }
        return false;
    }
}
