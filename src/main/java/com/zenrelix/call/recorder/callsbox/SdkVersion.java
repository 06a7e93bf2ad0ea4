/*
 * Parses the platform SDK string into an int, giving 0 when the string is not a number.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Build;

public class SdkVersion {
	public static int getSdkVersion() {
		int sdkVersion = 0;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}

		return sdkVersion;
	}

    /**
     * Evaluated once, when the class loads, and read by ContactsCursorLoader.
     */
    public static boolean legacyContacts = (SdkVersion.getSdkVersion() < 5);

    private static final String[] projectionId = new String[] {
            "_id",
            "display_name" };
    private static final String[] projectionName = new String[] {
            "_id",
            "display_name"};
}
