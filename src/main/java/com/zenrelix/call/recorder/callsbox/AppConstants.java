package com.zenrelix.call.recorder.callsbox;

/*Stores constants used throughout the application. It contains the following constants:
 - ACTION_SYNC_STATUS: A string constant used to broadcast sync status updates.
 - purchaseIntent: A string constant used to broadcast purchase status*/
public class AppConstants
{

    public static int actionDelete = 2;
    public static int actionUpload = 3;
    public static int actionMove = 4;
    public static int AD_STATUS_1_MESSAGE = 7;
    public static int AD_STATUS_2_MESSAGE = 8;
    public static int AD_STATUS_3_MESSAGE = 9;
    public static int REFRESH_FROM_SERVICE = 10;
    public static int syncStatusUpdated = 11;
    /**
     * WizardActivity sends and WizardOverlayActivity listens on this action string, so both only
     * work while it stays the same.
     */
    public static String ACTION_SYNC_STATUS = "SYNC_INTENT_FILE_CHANGED";
    public static String purchaseIntent = "PURCHASE_INTENT";
    public static String contactsLoadedIntent = "CONTACTS_LOADED_INTENT";
    public static int SPRECORD_OPTION_ALL = 2;
    public static int DROPBOX_OPTION_FAVORITES = 1;
    public static int DROPBOX_OPTION_ALL = 2;
    public static int GDRIVE_OPTION_FAVORITES = 1;
    public static int GDRIVE_OPTION_ALL = 2;
    public static int ONEDRIVE_OPTION_FAVORITES = 1;
    public static int ONEDRIVE_OPTION_ALL = 2;
    public static int CLOUD_DROPBOX = 0;
    public static int CLOUD_GDRIVE = 1;
    public static int CLOUD_ONEDRIVE = 2;
    public static int CLOUD_SPRECORD = 3;
    public static String nativeAdsListLoadedIntent = "NATIVE_ADS_LIST_LOADED";
    /**
     * Must equal the authority of the FileProvider it is used with, or file URIs cannot be built.
     */
    public static String fileProviderAuthority = "com.zenrelix.call.recorder.callsbox.attach.fileprovider";
}
