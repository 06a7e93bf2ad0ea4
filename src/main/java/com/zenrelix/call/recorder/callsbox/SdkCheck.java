/*
 * Reports whether the given SDK version number is below 31.
 */
package com.zenrelix.call.recorder.callsbox;

public class SdkCheck {
    public static boolean isBelowSdk(int sdkVersion, String model, String manufacturer) {
        return sdkVersion < 31;
    }
}
