/*
 * Puts one SharedPreferences store behind a synchronized, lazily built singleton. Each getter
 * reads one key with a fixed default, and each setter writes it with apply. Most public methods
 * are aliases that forward to one base accessor, so the key, type and default of a value are fixed
 * in that base method. Folder paths are never stored: they are rebuilt on every call from external
 * storage. Two methods read a counter, update it and report whether a retry limit still holds.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The app settings, kept in the default shared preferences so that the screens and services that
 * read a PREF_ key directly see the same value. Where callers use several names for one value,
 * every name reads or writes the same key.
 */
public class AppSettings {

    /**
     * Shared by every caller; it is replaced only when a different application context is passed
     * in.
     */
    private static AppSettings instance;

    /**
     * Always the application context, so this static instance never keeps an activity alive.
     */
    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Accessors: all return the one instance, built on the application context.
    public static synchronized AppSettings getInstance(Context context) {
        // Reducing every caller to the application context first lets an activity, a service or a
        // receiver all pass the comparison below and share one instance.
        Context appContext = context.getApplicationContext();
        // Rebuilt only when none exists yet or the stored context differs; otherwise the first
        // instance is reused for the life of the process.
        if (instance == null || instance.context != appContext) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    /**
     * The no-argument accessors take their context from CallRecorderApp.getInstance(), so they
     * depend on it being available when called.
     */
    public static AppSettings getInstance() { return getInstance(CallRecorderApp.getInstance()); }
    public static AppSettings get() { return getInstance(); }
    public static AppSettings get(Context context) { return getInstance(context); }
    public static AppSettings getDefault() { return getInstance(); }
    public static AppSettings getSettings() { return getInstance(); }
    public static AppSettings with(Context context) { return getInstance(context); }
    public static AppSettings getInstanceWithContext(Context context) { return getInstance(context); }

    /**
     * A key read with a different type than it was written with throws ClassCastException, so each
     * key must keep one type; PREF_WIZARD_OVERLAY is the only long key.
     */
    private boolean getBool(String key, boolean def) { return prefs.getBoolean(key, def); }
    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a read
     * right after a set already sees the new value.
     */
    private void putBool(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private int getInt(String key, int def) { return prefs.getInt(key, def); }
    private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    /**
     * Null default: the string getters return null until their setter stores a value, and storing
     * null removes the key again.
     */
    private String getString(String key) { return prefs.getString(key, null); }
    private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    // Start and wizard
    public boolean isFirstRun() { return getBool("PREF_FIRST_RUN", true); }
    /**
     * True on a fresh install and stays true until setFirstRun(false) stores false.
     */
    public boolean isFirstTime() { return isFirstRun(); }
    public void setFirstRun(boolean value) { putBool("PREF_FIRST_RUN", value); }
    public void setWizardCompleted(boolean value) { putBool("PREF_WIZARD_COMPLETED", value); }
    public boolean areChannelsCreated() { return getBool("PREF_CHANNELS_CREATED", false); }
    /**
     * Starts true; in this class only setPrivateCallsInfoDismissed changes it, by storing false,
     * and nothing sets it back.
     */
    public boolean isPrivateCallsEnabled() { return getBool("PREF_PRIVATE_CALLS_INFO", true); }
    public void setPrivateCallsInfoDismissed() { putBool("PREF_PRIVATE_CALLS_INFO", false); }
    public boolean isConsentChecked() { return getBool("PREF_CONSENT_CHECKED", false); }
    public void setConsentChecked(boolean value) { putBool("PREF_CONSENT_CHECKED", value); }
    public void setConsentRequired(boolean value) { putBool("PREF_CONSENT_REQUIRED", value); }
    public void setDiceValue(int value) { putInt("PREF_DICE_VALUE", value); }
    public void setCallerIdBadgeCount(int value) { putInt("PREF_CALLER_ID_BADGE_COUNT", value); }

    // Recording on/off (auto record), the key RecordSettingsFragment writes
    public boolean isRecordingEnabled() { return getBool("PREF_RECORD_CALLS", true); }
    /**
     * These getters and the setters down to setRecordingOption all share PREF_RECORD_CALLS,
     * default true, so recording counts as on until a setter stores false.
     */
    public boolean isCallRecordingEnabled() { return isRecordingEnabled(); }
    public boolean isAutoRecordEnabled() { return isRecordingEnabled(); }
    public boolean isRecordingOptionSet() { return isRecordingEnabled(); }
    public void setRecordingEnabled(boolean value) { putBool("PREF_RECORD_CALLS", value); }
    public void setRecordCalls(boolean value) { setRecordingEnabled(value); }
    public void setFeatureEnabled(boolean value) { setRecordingEnabled(value); }
    public void setRecordingOption(boolean value) { setRecordingEnabled(value); }
    /**
     * Both flags and the upload flag below default to false when never written.
     */
    public boolean isAftercallNoRecordingMode() { return getBool("PREF_AFTERCALL_NO_RECORDING", false); }
    public boolean isSecondaryOptionEnabled() { return getBool("PREF_SECONDARY_OPTION", false); }
    public boolean isUploadEnabled() { return getBool("PREF_UPLOAD_ENABLED", false); }

    // Audio format, quality and the fallbacks AudioIn stores
    public int getAudioFormat() { return getInt("PREF_AUDIO_FORMAT", 0); }
    public void setAudioFormat(int value) { putInt("PREF_AUDIO_FORMAT", value); }
    /**
     * Defaults to 2 when unset; both getters read, and both setters write, this one key.
     */
    public int getSampleRateType() { return getInt("PREF_QUALITY_LEVEL", 2); }
    public int getQualityLevel() { return getSampleRateType(); }
    public void setSampleRateType(int value) { putInt("PREF_QUALITY_LEVEL", value); }
    public void setQualityLevel(int value) { setSampleRateType(value); }
    /**
     * Holds an AudioFormat channel mask, CHANNEL_IN_MONO when unset; getAudioChannels and
     * setAudioChannels share the same value.
     */
    public int getChannelConfig() { return getInt("PREF_CHANNEL_CONFIG", AudioFormat.CHANNEL_IN_MONO); }
    public int getAudioChannels() { return getChannelConfig(); }
    public void setChannelConfig(int value) { putInt("PREF_CHANNEL_CONFIG", value); }
    public void setAudioChannels(int value) { setChannelConfig(value); }
    /**
     * Holds an AudioFormat encoding constant, ENCODING_PCM_16BIT when unset;
     * getAudioEncodingBitRate and setAudioEncodingBitRate read and write this same value.
     */
    public int getEncodingFormat() { return getInt("PREF_ENCODING_FORMAT", AudioFormat.ENCODING_PCM_16BIT); }
    public int getAudioEncodingBitRate() { return getEncodingFormat(); }
    public void setEncodingFormat(int value) { putInt("PREF_ENCODING_FORMAT", value); }
    public void setAudioEncodingBitRate(int value) { setEncodingFormat(value); }
    /**
     * False until set; isSwitchedToMic and both setters use this same key.
     */
    public boolean isMicFallbackUsed() { return getBool("PREF_SWITCHED_TO_MIC", false); }
    public boolean isSwitchedToMic() { return isMicFallbackUsed(); }
    public void setMicFallbackUsed(boolean value) { putBool("PREF_SWITCHED_TO_MIC", value); }
    public void setSwitchedToMic(boolean value) { setMicFallbackUsed(value); }
    public boolean isBeepEnabled() { return getBool("PREF_BEEP", false); }
    /**
     * Null until a path is stored; onNoDataRecorded is a third writer of this key.
     */
    public String getNoDataRecordedFile() { return getString("PREF_NO_DATA_FILE"); }
    public String getFileNoDataRecorded() { return getNoDataRecordedFile(); }
    public void setNoDataRecordedFile(String path) { putString("PREF_NO_DATA_FILE", path); }
    public void setFileNoDataRecorded(String path) { setNoDataRecordedFile(path); }
    public void onNoDataRecorded(String path) { setNoDataRecordedFile(path); }

    // Gain; the level defaults to the remote-config default level
    public boolean isGainEnabled() { return getBool("PREF_USE_AUDIO_GAIN", false); }
    public boolean isAmplifyEnabled() { return isGainEnabled(); }
    public boolean isUseAudioGain() { return isGainEnabled(); }
    public void setGainEnabled(boolean value) { putBool("PREF_USE_AUDIO_GAIN", value); }
    /**
     * The fallback is itself a stored value. With neither key set this returns 0. With the default
     * set to 5 and no level stored, it returns 5. Once a level is stored, later changes to the
     * default no longer affect it.
     */
    public int getGainLevel() { return getInt("PREF_AUDIO_GAIN_LEVEL", getDefaultGainLevel()); }
    public int getAudioGainLevel() { return getGainLevel(); }
    public void setGainLevel(int value) { putInt("PREF_AUDIO_GAIN_LEVEL", value); }
    public int getDefaultGainLevel() { return getInt("PREF_DEFAULT_GAIN_LEVEL", 0); }
    public void setDefaultGainLevel(int value) { putInt("PREF_DEFAULT_GAIN_LEVEL", value); }

    // Manual control: volume hot keys, shake, widget and chat-head positions
    public boolean isVolumeOptionAvailable() { return getBool("PREF_HOT_KEYS", false); }
    /**
     * Reads the same key with the same false default as isVolumeOptionAvailable, so the two always
     * agree.
     */
    public boolean isHotKeysEnabled() { return getBool("PREF_HOT_KEYS", false); }
    public void setVolumeOption(boolean value) { putBool("PREF_HOT_KEYS", value); }
    public boolean isShakeEnabled() { return getBool("PREF_SHAKE_TO_RECORD", false); }
    public void setShakeEnabled(boolean value) { putBool("PREF_SHAKE_TO_RECORD", value); }
    /**
     * Returns 13 when never set; the value is an int, so a fractional threshold cannot be stored.
     */
    public int getShakeThreshold() { return getInt("PREF_SHAKE_THRESHOLD", 13); }
    public void setShakeThreshold(int value) { putInt("PREF_SHAKE_THRESHOLD", value); }
    /**
     * Positions read 0,0 until saved; setWidgetLastX and setWidgetLastY write these same keys.
     */
    public int getWidgetX() { return getInt("PREF_WIDGET_X", 0); }
    public int getWidgetY() { return getInt("PREF_WIDGET_Y", 0); }
    public void setWidgetX(int value) { putInt("PREF_WIDGET_X", value); }
    public void setWidgetY(int value) { putInt("PREF_WIDGET_Y", value); }
    public void setWidgetLastX(int value) { setWidgetX(value); }
    public void setWidgetLastY(int value) { setWidgetY(value); }
    /**
     * Chat-head position uses its own keys, also 0,0 until saved.
     */
    public int getChatHeadX() { return getInt("PREF_CHAT_HEAD_X", 0); }
    public int getChatHeadY() { return getInt("PREF_CHAT_HEAD_Y", 0); }
    public void setChatHeadX(int value) { putInt("PREF_CHAT_HEAD_X", value); }
    public void setChatHeadY(int value) { putInt("PREF_CHAT_HEAD_Y", value); }

    // Notifications, widget and player
    public boolean isNotificationBarEnabled() { return getBool("PREF_NOTIFY_BAR_ICON", true); }
    /**
     * Default true; both getters and both setters share PREF_NOTIFY_BAR_ICON.
     */
    public boolean isNotifyBarIcon() { return isNotificationBarEnabled(); }
    public void setNotificationBarEnabled(boolean value) { putBool("PREF_NOTIFY_BAR_ICON", value); }
    public void setNotifyBarIcon(boolean value) { setNotificationBarEnabled(value); }
    /**
     * PREF_NOTIFY_AFTER_CALL, default true, also answers isNotifyBarIconAfterCall,
     * isRecordNotificationEnabled and isAutoShareEnabled, so writing it through either setter
     * changes all four.
     */
    public boolean isAfterCallNotificationEnabled() { return getBool("PREF_NOTIFY_AFTER_CALL", true); }
    public boolean isNotifyBarIconAfterCall() { return isAfterCallNotificationEnabled(); }
    public boolean isRecordNotificationEnabled() { return isAfterCallNotificationEnabled(); }
    public boolean isAutoShareEnabled() { return isAfterCallNotificationEnabled(); }
    public void setAfterCallNotificationEnabled(boolean value) { putBool("PREF_NOTIFY_AFTER_CALL", value); }
    public void setNotifyBarIconAfterCall(boolean value) { setAfterCallNotificationEnabled(value); }
    /**
     * Default true; the three getters and two setters share one key.
     */
    public boolean isRecordWidgetEnabled() { return getBool("PREF_RECORD_WIDGET", true); }
    public boolean isRecordingWidget() { return isRecordWidgetEnabled(); }
    public boolean isRecordingWidgetEnabled() { return isRecordWidgetEnabled(); }
    public void setRecordingWidgetEnabled(boolean value) { putBool("PREF_RECORD_WIDGET", value); }
    public void setRecordingWidget(boolean value) { setRecordingWidgetEnabled(value); }
    /**
     * Visualizer is on by default until a setter stores false.
     */
    public boolean isUseVisualizer() { return getBool("PREF_USE_VISUALIZER", true); }
    public boolean isVisualizerEnabled() { return isUseVisualizer(); }
    public void setUseVisualizer(boolean value) { putBool("PREF_USE_VISUALIZER", value); }
    public void setVisualizerEnabled(boolean value) { setUseVisualizer(value); }
    /**
     * Default false; isNotifySoundDisabled returns this same value.
     */
    public boolean isSilentMode() { return getBool("PREF_SILENT_MODE", false); }
    public boolean isNotifySoundDisabled() { return isSilentMode(); }
    /**
     * Default true; AudioPlayerControl reads it once per player to pick the audio stream.
     */
    public boolean isPlaybackSpeaker() { return getBool("PREF_PLAYBACK_SPEAKER", true); }
    public boolean isSpeakerOn() { return isPlaybackSpeaker(); }
    public void setPlaybackSpeaker(boolean value) { putBool("PREF_PLAYBACK_SPEAKER", value); }
    /**
     * setNotificationDismissTime writes into this same int key.
     */
    public void setAppUsedTime(int value) { putInt("PREF_APP_USED_TIME", value); }
    public void setNotificationDismissTime(int value) { setAppUsedTime(value); }

    // Counters: new recordings since the app or the notification was last seen, rejected calls
    public int getCallCounter() { return getInt("PREF_NEW_RECORDINGS_COUNT", 0); }
    /**
     * Every alias here, the getters and all four setters, shares PREF_NEW_RECORDINGS_COUNT,
     * default 0; no method here increments it, so callers read, add and write back.
     */
    public int getRecordingCount() { return getCallCounter(); }
    public void setCallCounter(int value) { putInt("PREF_NEW_RECORDINGS_COUNT", value); }
    public void setRecordingCount(int value) { setCallCounter(value); }
    public void setNewRecordingsCount(int value) { setCallCounter(value); }
    public void setNotificationCount(int value) { setCallCounter(value); }
    /**
     * Rejected-call count, 0 until set.
     */
    public int getRejectedCount() { return getInt("PREF_REJECTED_COUNT", 0); }
    public void setRejectedCount(int value) { putInt("PREF_REJECTED_COUNT", value); }

    // Security
    public boolean isFingerprintEnabled() { return getBool("PREF_FINGERPRINT", false); }
    /**
     * Fingerprint lock is off until enabled.
     */
    public void setFingerprintEnabled(boolean value) { putBool("PREF_FINGERPRINT", value); }

    // Contacts
    public boolean hasContacts() { return getBool("PREF_CONTACTS_LOADED", false); }
    /**
     * All four getters, including isContactFilterEnabled, report PREF_CONTACTS_LOADED, default
     * false.
     */
    public boolean areContactsLoaded() { return hasContacts(); }
    public boolean isContactsCreated() { return hasContacts(); }
    public boolean isContactFilterEnabled() { return hasContacts(); }
    public void setContactsLoaded(boolean value) { putBool("PREF_CONTACTS_LOADED", value); }
    public void setContactsCreated(boolean value) { setContactsLoaded(value); }
    public void setLastContactId(int value) { putInt("PREF_LAST_CONTACT_ID", value); }
    /**
     * Raw JSON text, null when nothing was saved; parsing into SuggestedContact objects happens in
     * the callers.
     */
    public String getSuggestedContactsJson() { return getString("PREF_SUGGESTED_CONTACTS"); }
    public void setSuggestedContactsJson(String json) { putString("PREF_SUGGESTED_CONTACTS", json); }

    // Folders: legacy under external storage, scoped under the app's external files dir
    public String getRootFolder() { return new File(Environment.getExternalStorageDirectory(), "mycallbox").getAbsolutePath(); }
    public String getRootLocation() { return getRootFolder(); }
    public String getStorageName() { return getRootFolder(); }
    /**
     * Legacy subfolders are the root plus /allcalls and /favorites, so a root of R gives
     * R/allcalls and R/favorites; every primary and secondary alias below returns one of these
     * two.
     */
    public String getDefaultFolder() { return getRootFolder() + "/allcalls"; }
    public String getRecordingFolder() { return getDefaultFolder(); }
    public String getFolderPath() { return getDefaultFolder(); }
    public String getLegacyRecordingsFolder() { return getDefaultFolder(); }
    public String getDefaultLocation() { return getDefaultFolder(); }
    public String getLegacyPrimaryFolder() { return getDefaultFolder(); }
    public String getPrimaryFolder() { return getDefaultFolder(); }
    public String getFavoritesFolder() { return getRootFolder() + "/favorites"; }
    public String getLegacyFavoritesFolder() { return getFavoritesFolder(); }
    public String getFavoritesLocation() { return getFavoritesFolder(); }
    public String getLegacySecondaryFolder() { return getFavoritesFolder(); }
    public String getSecondaryFolder() { return getFavoritesFolder(); }

    /**
     * The app-specific external files dir is removed with the app; getExternalFilesDir returns
     * null when external storage is unavailable, and this method then returns null too.
     */
    public String getScopedRootFolder() {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath() + "/mycallbox";
    }
    public String getScopedStorageName() { return getScopedRootFolder(); }
    /**
     * A null scoped root makes both scoped subfolders null as well, so callers must check before
     * building a File from them.
     */
    public String getScopedDefaultFolder() { return getScopedRootFolder() == null ? null : getScopedRootFolder() + "/allcalls"; }
    public String getScopedRecordingFolder() { return getScopedDefaultFolder(); }
    public String getScopedFolderPath() { return getScopedDefaultFolder(); }
    public String getRecordingsFolder() { return getScopedDefaultFolder(); }
    public String getDefaultLocationOrDefault() { return getScopedDefaultFolder(); }
    public String getScopedPrimaryFolder() { return getScopedDefaultFolder(); }
    public String getPrimaryFolderScoped() { return getScopedDefaultFolder(); }
    public String getScopedFavoritesFolder() { return getScopedRootFolder() == null ? null : getScopedRootFolder() + "/favorites"; }
    public String getFavoritesLocationOrDefault() { return getScopedFavoritesFolder(); }
    public String getScopedSecondaryFolder() { return getScopedFavoritesFolder(); }
    public String getSecondaryFolderScoped() { return getScopedFavoritesFolder(); }

    // The one-time move to the scoped folders (API 29); the lists wait for it there
    public boolean isMigrationDone() { return getBool("PREF_UPGRADE_MOVE_DONE", false); }
    /**
     * These three aliases all report the migration flag, false until markUpgradeMoveFileDone runs.
     */
    public boolean isUpgradeMoveFile() { return isMigrationDone(); }
    public boolean isFolderAccessGranted() { return isMigrationDone(); }
    public boolean isEnabled() { return isMigrationDone(); }
    /**
     * Only ever stores true; no method here resets it.
     */
    public void markUpgradeMoveFileDone() { putBool("PREF_UPGRADE_MOVE_DONE", true); }

    // Default cloud provider (AppConstants.CLOUD_*)
    public int getCloudProvider() { return getInt("PREF_CLOUD_PROVIDER", AppConstants.CLOUD_DROPBOX); }
    /**
     * Defaults to AppConstants.CLOUD_DROPBOX; the getters down to getDropboxProviderState and the
     * three setters all share this key.
     */
    public int getCloudProviderId() { return getCloudProvider(); }
    public int getCloudService() { return getCloudProvider(); }
    public int getSyncTarget() { return getCloudProvider(); }
    public int getStorageType() { return getCloudProvider(); }
    public int getDropboxProviderState() { return getCloudProvider(); }
    public void setCloudProvider(int value) { putInt("PREF_CLOUD_PROVIDER", value); }
    public void setCloudProviderId(int value) { setCloudProvider(value); }
    public void setDropboxProviderState(int value) { setCloudProvider(value); }

    // Google Drive; the linked flag is the key CloudStartJobUtil and WifiBroadcastReceiver read
    public boolean isGdriveLinked() { return getBool("PREF_GDRIVE_LINKED", false); }
    /**
     * setGdriveEnabled and setGoogleDriveLinked write the same linked flag that these getters
     * read, default false.
     */
    public boolean isGoogleDriveLinked() { return isGdriveLinked(); }
    public void setGdriveLinked(boolean value) { putBool("PREF_GDRIVE_LINKED", value); }
    public void setGoogleDriveLinked(boolean value) { setGdriveLinked(value); }
    public void setGdriveEnabled(boolean value) { setGdriveLinked(value); }
    /**
     * Wi-Fi-only Drive uploads are off by default; all four getters share the key.
     */
    public boolean isGdriveWifiOnly() { return getBool("PREF_GDRIVE_WIFI_ONLY", false); }
    public boolean isGoogleDriveWifiOnly() { return isGdriveWifiOnly(); }
    public boolean isWifiOnlyUpload() { return isGdriveWifiOnly(); }
    public boolean isWifiOnlyGdrive() { return isGdriveWifiOnly(); }
    public void setGdriveWifiOnly(boolean value) { putBool("PREF_GDRIVE_WIFI_ONLY", value); }
    public void setWifiOnlyGdrive(boolean value) { setGdriveWifiOnly(value); }
    /**
     * This class only clears the flag; nothing here sets it to true.
     */
    public boolean isDriveResetPending() { return getBool("PREF_GDRIVE_RESET_PENDING", false); }
    public void clearDriveResetPending() { putBool("PREF_GDRIVE_RESET_PENDING", false); }
    /**
     * Session URI and data are null until stored, and storing null removes them.
     */
    public String getUploadSessionUri() { return getString("PREF_GDRIVE_SESSION_URI"); }
    public void setUploadSessionUri(String value) { putString("PREF_GDRIVE_SESSION_URI", value); }
    public String getUploadSessionData() { return getString("PREF_GDRIVE_SESSION_DATA"); }
    public void setUploadSessionData(String value) { putString("PREF_GDRIVE_SESSION_DATA", value); }

    /**
     * The Drive upload state of the queue head: 0 (uploaded) clears the attempt count, 1 (uploading)
     * adds an attempt; false once three earlier attempts never finished (the retry limit: the
     * caller drops the entry), as setDropboxError does for Dropbox.
     */
    public boolean updateUploadState(int state) {
        // Any non-zero state, not just 1, adds one attempt; only 0 resets the count.
        int attempts = state == 0 ? 0 : getInt("PREF_GDRIVE_UPLOAD_ATTEMPTS", 0) + 1;
        putInt("PREF_GDRIVE_UPLOAD_ATTEMPTS", attempts);
        // Stored counts 1, 2 and 3 return true and 4 returns false; the count keeps growing past 4
        // until a 0 state is written.
        return attempts <= 3;
    }

    // Dropbox; the linked flag is the key CloudStartJobUtil and WifiBroadcastReceiver read
    public boolean isDropboxLinked() { return getBool("PREF_DROPBOX_LINKED", false); }
    public void setDropboxLinked(boolean value) { putBool("PREF_DROPBOX_LINKED", value); }
    /**
     * Null until a token is stored; getDropboxAccessToken returns the same value.
     */
    public String getDropboxToken() { return getString("PREF_DROPBOX_TOKEN"); }
    public String getDropboxAccessToken() { return getDropboxToken(); }
    public void setDropboxToken(String value) { putString("PREF_DROPBOX_TOKEN", value); }
    public boolean isDropboxWifiOnly() { return getBool("PREF_DROPBOX_WIFI_ONLY", false); }
    public void setDropboxWifiOnly(boolean value) { putBool("PREF_DROPBOX_WIFI_ONLY", value); }
    /**
     * isDropboxUnlinked and setDropboxRelinkNeeded use PREF_DROPBOX_RELINK_NEEDED, default false.
     */
    public boolean isDropboxUnlinked() { return getBool("PREF_DROPBOX_RELINK_NEEDED", false); }
    public void setDropboxUnlinked(boolean value) { putBool("PREF_DROPBOX_RELINK_NEEDED", value); }
    public void setDropboxRelinkNeeded(boolean value) { setDropboxUnlinked(value); }

    /** 0 clears the error count, 1 adds an error; false once three errors in a row are reached. */
    public boolean setDropboxError(int error, Context context) {
        // Adds error itself: a stored 1 plus error 1 gives 2 and returns true, and one more gives
        // 3 and returns false; error 0 resets to 0.
        int count = error == 0 ? 0 : getInt("PREF_DROPBOX_ERROR_COUNT", 0) + error;
        putInt("PREF_DROPBOX_ERROR_COUNT", count);
        // Uses < 3 where updateUploadState uses <= 3, so Dropbox reports false on the third error
        // but Drive only on the fourth attempt.
        return count < 3;
    }

    // OneDrive and SPRecord; the three SPRecord values are reset when the default provider changes
    public boolean isOneDriveLinked() { return getBool("PREF_ONEDRIVE_LINKED", false); }
    /**
     * OneDrive linked flag, default false; this class has no setter for it.
     */
    public boolean isOnedriveLinked() { return isOneDriveLinked(); }
    public boolean isSprecordLinked() { return getBool("PREF_SPRECORD_LINKED", false); }
    public void setSprecordLinked(boolean value) { putBool("PREF_SPRECORD_LINKED", value); }
    /**
     * setCloudSyncInitialized and setDropboxSyncPending write the SPRecord linked flag, and the
     * setters below write the SPRecord token and email, so any of these names changes the SPRecord
     * values.
     */
    public void setCloudSyncInitialized(boolean value) { setSprecordLinked(value); }
    public void setDropboxSyncPending(boolean value) { setSprecordLinked(value); }
    public void setSprecordUserToken(String value) { putString("PREF_SPRECORD_USER_TOKEN", value); }
    public void setCloudSyncToken(String value) { setSprecordUserToken(value); }
    public void setDropboxUserId(String value) { setSprecordUserToken(value); }
    public void setSprecordUserEmail(String value) { putString("PREF_SPRECORD_USER_EMAIL", value); }
    public void setCloudFolderId(String value) { setSprecordUserEmail(value); }
    public void setDropboxEmail(String value) { setSprecordUserEmail(value); }

    // Premium (written only by BillingManager)
    public boolean isPremium() { return getBool("PREF_PREMIUM", false); }
    /**
     * isPremiumUser, isAdFree and isAdsDisabled all return PREF_PREMIUM, default false.
     */
    public boolean isPremiumUser() { return isPremium(); }
    public boolean isAdFree() { return isPremium(); }
    public boolean isAdsDisabled() { return isPremium(); }
    public void setPremium(boolean value) { putBool("PREF_PREMIUM", value); }
    /**
     * Written to a separate key that no getter in this class reads.
     */
    public void setPremiumFeature(boolean value) { putBool("PREF_PREMIUM_FEATURE", value); }

    // Ad config (AdConfigTask) and remote config (RemoteConfigHelper)
    public int getListAdMode() { return getInt("PREF_USE_LIST", 1); }
    /**
     * List and exit ad modes both default to 1 when unset.
     */
    public int getNativeAdMode() { return getListAdMode(); }
    public void setUseList(int value) { putInt("PREF_USE_LIST", value); }
    public int getExitAdMode() { return getInt("PREF_USE_EXIT", 1); }
    public void setUseExit(int value) { putInt("PREF_USE_EXIT", value); }
    public void setUseInterstitial(int value) { putInt("PREF_USE_INTERSTITIAL", value); }
    /**
     * Both ad-disable flags default to false.
     */
    public boolean isBannerAdDisabled() { return getBool("PREF_BANNER_AD_DISABLED", false); }
    public boolean isNativeAdDisabled() { return getBool("PREF_NATIVE_AD_DISABLED", false); }
    /**
     * Default true; isNativeAdAllowed returns the same value.
     */
    public boolean isMainListAds() { return getBool("PREF_MAIN_LIST_ADS", true); }
    public boolean isNativeAdAllowed() { return isMainListAds(); }
    public void setMainListAds(boolean value) { putBool("PREF_MAIN_LIST_ADS", value); }
    public boolean isUsePermissionsWarning() { return getBool("PREF_USE_PERMISSIONS_WARNING", false); }
    public void setUsePermissionsWarning(boolean value) { putBool("PREF_USE_PERMISSIONS_WARNING", value); }
    /**
     * The only long value here, 0 when unset; reading it with getInt would throw.
     */
    public long getWizardOverlay() { return prefs.getLong("PREF_WIZARD_OVERLAY", 0); }
    public void setWizardOverlay(long value) { prefs.edit().putLong("PREF_WIZARD_OVERLAY", value).apply(); }
    /**
     * Defaults to 2; getStatus returns this same value.
     */
    public int getWizardType() { return getInt("PREF_WIZARD_TYPE", 2); }
    public int getStatus() { return getWizardType(); }
    public void setWizardType(int value) { putInt("PREF_WIZARD_TYPE", value); }
}
