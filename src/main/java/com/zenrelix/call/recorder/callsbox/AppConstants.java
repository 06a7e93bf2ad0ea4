package com.zenrelix.call.recorder.callsbox;

/*Stores constants used throughout the application. It contains the following constants:
 - ACTION_SYNC_STATUS: A string constant used to broadcast sync status updates.
 - purchaseIntent: A string constant used to broadcast purchase status*/
public class AppConstants
{

    public static int codeA = 2;
    public static int codeB = 3;
    public static int codeC = 4;
    public static int codeD = 7;
    public static int codeE = 8;
    public static int codeF = 9;
    public static int codeG = 10;
    public static int codeH = 11;
    /**
     * WizardActivity sends and WizardOverlayActivity listens on this action string, so both only
     * work while it stays the same.
     */
    public static String ACTION_SYNC_STATUS = "SYNC_INTENT_FILE_CHANGED";
    public static String purchaseIntent = "PURCHASE_INTENT";
    public static String contactsLoadedIntent = "CONTACTS_LOADED_INTENT";
    public static int codeL = 2;
    public static int codeM = 1;
    public static int codeN = 2;
    public static int codeO = 1;
    public static int codeP = 2;
    public static int codeQ = 1;
    public static int codeR = 2;
    public static int codeS = 0;
    public static int codeT = 1;
    public static int codeU = 2;
    public static int codeV = 3;
    public static String nativeAdsListLoadedIntent = "NATIVE_ADS_LIST_LOADED";
    /**
     * Must equal the authority of the FileProvider it is used with, or file URIs cannot be built.
     */
    public static String fileProviderAuthority = "com.zenrelix.call.recorder.callsbox.attach.fileprovider";
}
