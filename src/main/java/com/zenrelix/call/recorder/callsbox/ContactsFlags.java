package com.zenrelix.call.recorder.callsbox;

import android.provider.ContactsContract.PhoneLookup;

public class ContactsFlags {
	private static final String[] CONTACTS_PROJECTION_BACKUP = new String[] {
	PhoneLookup._ID,
	PhoneLookup.DISPLAY_NAME,
	};

	private static final String[] CONTACTS_PROJECTION = new String[] {
	PhoneLookup._ID,
	PhoneLookup.DISPLAY_NAME,
	};

    /**
     * True if this device uses SDK version 4 or older.
     */
	public static boolean IS_LEGACY_SDK = ContactsFlags.getSdkVersion() < android.os.Build.VERSION_CODES.ECLAIR;

	/**
	 * Returns the SDK version, or 0 if it cannot be parsed.
	 */
	public static int getSdkVersion() {
		// A value that cannot be parsed leaves 0, which also makes IS_LEGACY_SDK true.
		int sdkVersion = 0;
		try {
			// Build.VERSION.SDK holds the API level as a string.
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		} catch (NumberFormatException e) {
		}
		return sdkVersion;
	};
}
