/*
 * Uploads recordings whose paths wait in a tape QueueFile to the signed-in account's Google Drive.
 * upload checks the context, builds the Drive client once and waits for a network;
 * findOrCreateFolders then resolves mycallbox and its allcalls and favorites children, either from
 * preferences or by searching and creating them. Each step calls the next directly, ending in
 * uploadQueuedFiles, which sends the queue head, removes it on success and calls itself for the
 * next entry. Folder ids, lastUploadTime and queueStale are singleton state shared by these calls;
 * each exit clears the static uploadRunning flag and may stop the service.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import prefs.EditorUtil;
import com.squareup.tape.QueueFile;

public class GoogleDriveHelper {

    private static final String TAG = "GoogleDriveHelper";
    private static final String QUEUE_FILE_GDRIVE = "queue-file-gdrive";
    /**
     * Values handed to AppSettings.updateUploadState: FILE_UPLOADING is set before a queue entry
     * is sent, and FILE_UPLOADED after it succeeds or when a run finds nothing to send.
     */
    private static final int FILE_UPLOADED = 0;
    private static final int FILE_UPLOADING = 1;

    /**
     * Static and package-visible; every exit from a run below sets it to false, and nothing in
     * this class sets it to true.
     */
    static boolean uploadRunning = false;

    private static GoogleDriveHelper instance = null;
    /**
     * Drive folder ids, kept on the singleton between runs and saved under the
     * PREF_*_FOLDER_DRIVE_ID keys so that later runs can skip the search.
     */
    private String callxFolderId = null;
    private String allRecordingsFolderId = null;
    private String favoritesFolderId = null;
    private GoogleAccountCredential credential;

    /**
     * Set when a run passes its network check; readQueueFile refuses to read once 20 minutes have
     * passed since then.
     */
    private long lastUploadTime = 0;
    /**
     * Set by readQueueFile when that 20-minute window has closed; while true, the run ends without
     * resetting the upload state to FILE_UPLOADED.
     */
    private boolean queueStale = false;

    /**
     * Built once by initDriveService together with credential, then reused by later runs.
     */
    private DriveApi driveService;

    static GoogleDriveHelper getInstance() {
        if (instance == null) {
            instance = new GoogleDriveHelper();
        }

        return instance;
    }

    private GoogleDriveHelper() {
    }

    /**
     * Runs one upload pass on the calling thread, blocking through the network wait and every
     * Drive call. A null context, no signed-in account, or no network within about 10 seconds ends
     * the run early; otherwise the folder lookup and the whole queue drain happen inside
     * findOrCreateFolders.
     */
    void upload(Context context, boolean shutdownOnError, GoogleDriveService service) {

        if (DebugFlags.DEBUG) {
            Log.d(TAG, "doGoogleDriveUpload()");
        }

        if (context == null) {
            uploadRunning = false;
            // Each exit in this class follows this pattern: clear uploadRunning, and stop the
            // service only when shutdownOnError is set, the device runs Android O or later, and a
            // service was passed.
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
            CrashReporter.recordException(new NullPointerException("Context is null"));
            return;
        }

        // Returns false only when no Google account is signed in; Drive upload is then turned off,
        // the cloud job is cancelled if CloudStartJobUtil says so, and a not-linked notification
        // is shown under id 8.
        if (!initDriveService(context)) {
            AppSettings.getInstance(context).setGdriveEnabled(false);
            if (CloudStartJobUtil.shouldCancelJob(context)) {
                CloudStartJobUtil.cancelJob(context);
            }
            NotificationHelper.showNotification(context,
                    8, context.getResources().
                            getString(R.string.gdrive_not_linked));

            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
            return;
        }

        boolean onlineStatus = waitForNetwork(context);
        if (!onlineStatus) {
            // too long to wait but will try later
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
            return;
        }

        // Starts the 20-minute window checked by readQueueFile; it covers folder setup and every
        // file sent in this run, retries included.
        lastUploadTime = System.currentTimeMillis();

        try {
            // Exceptions that escape the chain end the run in the catch below, for example those
            // from the queue-head handling at the start of uploadQueuedFiles when the folder ids
            // came from preferences.
            findOrCreateFolders(context, shutdownOnError, service);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        } finally {
            Log.i(TAG, "doGoogleDriveUpload() exited...");
        }
    }

    /**
     * Fills the id fields from preferences, leaving a field as it was when its key is absent, and
     * returns true only when all three ids are known. Example: with only the mycallbox id stored
     * and the other fields still null, it returns false and the full search runs again.
     */
    private boolean loadFolderIds(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedCallxId = prefs.getString("PREF_CALL_X_FOLDER_DRIVE_ID", null);
        if (storedCallxId != null) {
            callxFolderId = storedCallxId;
        }
        String storedAllRecordingsId = prefs.getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
        if (storedAllRecordingsId != null) {
            allRecordingsFolderId = storedAllRecordingsId;
        }

        String storedFavoritesId = prefs.getString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
        if (storedFavoritesId != null) {
            favoritesFolderId = storedFavoritesId;
        }

        return (callxFolderId != null &&
                allRecordingsFolderId != null &&
                favoritesFolderId != null);
    }

    /**
     * Known ids go straight to the upload; any missing id restarts the lookup from mycallbox,
     * which saves all three ids again as it succeeds.
     */
    private void findOrCreateFolders(Context context, boolean shutdownOnError, GoogleDriveService service) {
        boolean haveFolderIds = false;
        haveFolderIds = loadFolderIds(context);
        if (haveFolderIds) {
            uploadQueuedFiles(context, shutdownOnError, service);
        } else {
            findCallxFolder(context, shutdownOnError, service);
        }
    }

    /**
     * Searches for mycallbox with no parent id, waiting up to 300000 ms (5 minutes). When it is
     * found, the children are found or created under it; when it is not found, all three folders
     * are created in a row with no further searches.
     */
    private void findCallxFolder(Context context, boolean shutdownOnError, GoogleDriveService service) {
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "Starting findVoiceXFolder");
        }
        try {
            callxFolderId = Tasks.await(driveService.findFolderIdAsync("mycallbox", null), 300000, TimeUnit.MILLISECONDS);
            if (callxFolderId != null) {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "Found callx folder");
                }
                saveFolderId(context, "PREF_CALL_X_FOLDER_DRIVE_ID", callxFolderId);
                findAllRecordingsFolder(context, shutdownOnError, service);
            } else {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "No callx folder");
                }
                createCallxFolder(context, shutdownOnError, service);
            }
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Error while searching for callx folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            AppSettings.getInstance(context).setGdriveEnabled(false);
            if (CloudStartJobUtil.shouldCancelJob(context)) {
                CloudStartJobUtil.cancelJob(context);
            }
            NotificationHelper.showNotification(context,
                    8, context.getResources().
                            getString(R.string.gdrive_not_linked));
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Reached only when no mycallbox was found, so its children are then created directly by
     * createAllCallsFolder and createFavoritesFolder.
     */
    private void createCallxFolder(Context context, boolean shutdownOnError, GoogleDriveService service) {
        if (DebugFlags.DEBUG) {
            Log.d(TAG,"createFolders()");
        }

        try {
            if (DebugFlags.DEBUG) {
                Log.d(TAG,"created mycallbox");
            }
            callxFolderId = Tasks.await(driveService.createFolderAsync("mycallbox", null), 300000, TimeUnit.MILLISECONDS);
            saveFolderId(context, "PREF_CALL_X_FOLDER_DRIVE_ID", callxFolderId);
            createAllCallsFolder(context, shutdownOnError, service);
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Couldn't create mycallbox folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * If allcalls is not found under an existing mycallbox, it is created there. Only when no id
     * comes back does the run report it and end.
     */
    private void findAllRecordingsFolder(Context context, boolean shutdownOnError, GoogleDriveService service) {
        try {
            allRecordingsFolderId = Tasks.await(driveService.findFolderIdAsync("allcalls", callxFolderId), 300000, TimeUnit.MILLISECONDS);
            if (allRecordingsFolderId == null) {
                allRecordingsFolderId = Tasks.await(driveService.createFolderAsync("allcalls", callxFolderId), 300000, TimeUnit.MILLISECONDS);
            }
            if (allRecordingsFolderId != null) {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "found allrecordings");
                }
                saveFolderId(context, "PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
                findFavoritesFolder(context, shutdownOnError, service);
            } else {
                CrashReporter.recordException(new RuntimeException("allRecordingsFolderId is null"));
                uploadRunning = false;
                if (shutdownOnError) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (service != null) {
                            service.stopSelf();
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Error while searching for allrecordings folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Second link of the create chain; the new allcalls folder goes under the id just returned for
     * mycallbox.
     */
    private void createAllCallsFolder(Context context, boolean shutdownOnError, GoogleDriveService service) {
        try {
            if (DebugFlags.DEBUG) {
                Log.d(TAG,"Created allcalls");
            }
            allRecordingsFolderId = Tasks.await(driveService.createFolderAsync("allcalls", callxFolderId), 300000, TimeUnit.MILLISECONDS);
            saveFolderId(context, "PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
            createFavoritesFolder(context, shutdownOnError, service);
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Couldn't create allcalls folder" + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * If favorites is not found, it is created under mycallbox. Only when no id comes back does
     * the run report it and end.
     */
    private void findFavoritesFolder(Context context, boolean shutdownOnError, GoogleDriveService service) {
        try {
            favoritesFolderId = Tasks.await(driveService.findFolderIdAsync("favorites", callxFolderId), 300000, TimeUnit.MILLISECONDS);
            if (favoritesFolderId == null) {
                favoritesFolderId = Tasks.await(driveService.createFolderAsync("favorites", callxFolderId), 300000, TimeUnit.MILLISECONDS);
            }
            if (favoritesFolderId != null) {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "found favorites");
                }
                saveFolderId(context, "PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
                uploadQueuedFiles(context, shutdownOnError, service);
            } else {
                CrashReporter.recordException(new RuntimeException("favoritesFolderId is null"));
                uploadRunning = false;
                if (shutdownOnError) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (service != null) {
                            service.stopSelf();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Error while searching for favorites folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Last link of the create chain; once its id is saved, the queue drain starts just as it does
     * after a successful search.
     */
    private void createFavoritesFolder(Context context, boolean shutdownOnError, GoogleDriveService service) {
        try {
            if (DebugFlags.DEBUG) {
                Log.d(TAG,"Created favorites");
            }
            favoritesFolderId = Tasks.await(driveService.createFolderAsync("favorites", callxFolderId), 300000, TimeUnit.MILLISECONDS);
            saveFolderId(context, "PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
            uploadQueuedFiles(context, shutdownOnError, service);
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Couldn't create favorites folder" + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            uploadRunning = false;
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Sends the queue head and, on success, calls itself for the next entry, so a run drains the
     * queue until it is empty, the 20-minute window closes, Wi-Fi-only mode finds no Wi-Fi, or an
     * upload fails. Each success or retry adds one level of recursion.
     */
    private void uploadQueuedFiles(Context context, boolean shutdownOnError, GoogleDriveService service) {

        // When updateUploadState reports it could not set FILE_UPLOADING, the head entry is
        // removed from the queue, its recording is marked pending, and the state is put back to
        // FILE_UPLOADED before anything is read.
        boolean didSet = AppSettings.getInstance(context).updateUploadState(FILE_UPLOADING);
        if (!didSet) {
            String fullPath = removeQueueHead(context);
            CallDataManager.getInstance().updateSyncStatusByPath(context,
                    fullPath, RecordingFileManager.STATE_PENDING);
            AppSettings.getInstance(context).updateUploadState(FILE_UPLOADED);
        }
        // A null here means an empty queue, an unreadable queue or a closed 20-minute window, and
        // the run ends in the else branch at the bottom.
        RecordedFile gDriveData = readQueueFile(context);
        if (gDriveData != null) {
            // No need to send this if we're not connected.

            if (AppSettings.getInstance(context).isWifiOnlyUpload()) {
                if (!ConnectionPolicy.isWifiConnected(context)) {

                    uploadRunning = false;
                    if (shutdownOnError) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (service != null) {
                                service.stopSelf();
                            }
                        }
                    }
                    return;
                }
            }

            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Starting upload to Drive...");
            }

            try {
                // The head is read again just before sending; a null now ends the run the same way
                // an empty queue does.
                gDriveData = readQueueFile(context);
                if (gDriveData == null) {
                    CrashReporter.recordException(new RuntimeException("gDriveData is null"));
                    uploadRunning = false;
                    if (!queueStale) {
                        AppSettings.getInstance(context).updateUploadState(FILE_UPLOADED);
                    }
                    if (shutdownOnError) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (service != null) {
                                service.stopSelf();
                            }
                        }
                    }
                    return;
                }
                String fileName = gDriveData.file.getName();
                String fullPath = gDriveData.file.getAbsolutePath();
                String queuedPath = gDriveData.name;
                final String targetFolderId;
                // Any queued path containing allcalls, such as one under an allcalls directory,
                // goes to the allcalls folder; every other path goes to favorites.
                if (queuedPath.contains("allcalls")) {
                    targetFolderId = allRecordingsFolderId;
                } else {
                    targetFolderId = favoritesFolderId;
                }

                // Waits up to 1800000 ms (30 minutes) for the upload, which is longer than the
                // 20-minute window, so a success after a long upload is followed by a null read
                // and the run ends there.
                final String result = Tasks.await(driveService.uploadFileAsync(context,
                        fileName, fullPath, targetFolderId, credential), 1800000, TimeUnit.MILLISECONDS);
                if (result != null) {
                    if (result.equals("CREATE_FILE_SUCCESS")) {
                        if (DebugFlags.DEBUG) {
                            Log.d(TAG, "Created a file");
                        }

                        // The recording is marked uploaded before its entry is removed, and only
                        // after Drive reports success.
                        CallDataManager.getInstance().updateSyncStatusByPath(context,
                                fullPath, RecordingFileManager.STATE_UPLOADED);
                        AppSettings.getInstance(context).updateUploadState(FILE_UPLOADED);
                        // Removing the head here lets the recursive call below read the next path.
                        removeQueueHead(context);
                        try {
                            // Tells listeners through LocalBroadcastManager that a sync completed,
                            // with fixed extras sync_status 1, position 1 and index 0, after
                            // setting CallRecorder.isLoading; a failure here is only reported and
                            // does not stop the drain.
                            Intent intent = new Intent(AppConstants.ACTION_SYNC_STATUS);
                            CallRecorder.isLoading = true;
                            intent.putExtra("sync_status", 1);
                            intent.putExtra("position", 1);
                            intent.putExtra("index", 0);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            if (DebugFlags.DEBUG) {
                                Log.d(TAG, "Sync finished");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashReporter.recordException(e);
                        }

                        // Check for more queued files
                        uploadQueuedFiles(context, shutdownOnError, service);
                    } else if (result.equals("CREATE_FILE_RETRY")) {
                        // On CREATE_FILE_RETRY the head is kept, the thread sleeps 30 seconds and
                        // the same file is tried again; retries go on until another result arrives
                        // or the 20-minute window closes, and an interrupt only cuts the sleep
                        // short.
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                        if (DebugFlags.DEBUG) {
                            Log.d(TAG, "Retry upload");
                        }
                        uploadQueuedFiles(context, shutdownOnError, service);
                    } else {
                        // A result other than the two known strings, like a null result below,
                        // leaves the file queued with the state at FILE_UPLOADING and ends the
                        // run.
                        if (DebugFlags.DEBUG) {
                            Log.d(TAG, "Result unknown");
                        }
                        CrashReporter.recordException(new NullPointerException("Result unknown"));
                        uploadRunning = false;
                        if (shutdownOnError) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (service != null) {
                                    service.stopSelf();
                                }
                            }
                        }
                    }
                } else {
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Result is null");
                    }
                    CrashReporter.recordException(new NullPointerException("Result is null"));
                    uploadRunning = false;
                    if (shutdownOnError) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (service != null) {
                                service.stopSelf();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "Error while trying to create the file: " + e.getMessage());
                }
                CrashReporter.log(e.getMessage());
                CrashReporter.recordException(e);
                uploadRunning = false;
                if (shutdownOnError) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (service != null) {
                            service.stopSelf();
                        }
                    }
                }
            }
        }
        else {
            // Reached when the first read returned null; any entries still queued are left for a
            // later run.
            uploadRunning = false;
            // In case we timed out after upload finished, don't do this
            if (!queueStale) {
                AppSettings.getInstance(context).updateUploadState(FILE_UPLOADED);
            }
            if (shutdownOnError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (service != null) {
                        service.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Returns the queue head as a RecordedFile without removing it, or null on a null context, an
     * empty queue, a read error, or when more than 1200000 ms (20 minutes) have passed since
     * lastUploadTime. Example: in a run that started at time T, a read at T plus 19 minutes works,
     * while a read at T plus 21 minutes returns null and sets queueStale.
     */
    private RecordedFile readQueueFile(Context context) {

        if (context == null) {
            return null;
        }

        try {
            // Cleared on every call, so queueStale reflects only the latest read.
            queueStale = false;
            if ((System.currentTimeMillis() - lastUploadTime) > 1200000L) {
                // Timed out
                queueStale = true;
                return null;
            }
            File queueFile = new File(context.getFilesDir(), QUEUE_FILE_GDRIVE);
            // The queue file is opened and closed on each read; peek leaves the entry in place.
            QueueFile qf = new QueueFile(queueFile);
            byte[] fileNameData = qf.peek();
            qf.close();

            if (fileNameData != null) {
                // The stored bytes are the full recording path: file and name both hold it, and
                // timestamp is the time of this read, not of the recording.
                String fileName = new String(fileNameData);
                RecordedFile gDriveData = new RecordedFile();
                gDriveData.file = new File(fileName);
                gDriveData.name = fileName;
                gDriveData.timestamp = System.currentTimeMillis();

                return gDriveData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            CrashReporter.recordException(oom);

            deleteQueueFile(context);
        }

        return null;
    }

    /**
     * Returns true at once when the client already exists. Otherwise it needs the last signed-in
     * Google account, builds a credential limited to the DRIVE_FILE scope, and wraps the resulting
     * Drive client in DriveApi.
     */
    private boolean initDriveService(Context context) {
        if (driveService == null) {
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "GoogleSignInAccount: " + ((acct != null) ? acct.getAccount() : "null"));
            }
            if (acct == null) {
                return false;
            }
            credential =
                    GoogleAccountCredential.usingOAuth2(
                            context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(acct.getAccount());
            Drive googleDriveService =
                    new Drive.Builder(
                            new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
                            // callsbox.drive.url points Drive at a stand-in server (README: Stand-ins).
                            .setRootUrl(System.getProperty("callsbox.drive.url", Drive.DEFAULT_ROOT_URL))
                            .setApplicationName(context.getString(R.string.in_app_name))
                            .build();

            driveService = new DriveApi(googleDriveService);
        }
        return true;
    }

    /**
     * Polls connectivity up to 10 times, sleeping one second before each check, so even an online
     * device waits about a second and an offline one about 10 seconds before getting false. Any
     * exception, an interrupted sleep included, returns false at once.
     */
    private boolean waitForNetwork(Context context) {

        if (context == null) {
            return false;
        }
        // Wait 10 seconds for network
        int loopCount = 0;
        while (loopCount < 10) {
            try {
                Thread.sleep(1000);
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Device Online! ");
                    }
                    return true;
                } else {
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Device NOT Online sleeping....");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
                return false;
            }
            loopCount++;
        }
        return false;
    }

    /**
     * Returns the queued path and removes it from the head of the queue. Returns null on a null
     * context or any error.
     */
    private String removeQueueHead(Context context) {

        if (context == null) {
            return null;
        }

        try {
            File queueFile = new File(context.getFilesDir(), QUEUE_FILE_GDRIVE);
            QueueFile qf = new QueueFile(queueFile);
            // Peeking before the removal lets the caller mark the removed recording; on an empty
            // queue peek gives null, the String constructor throws, and null is returned with
            // nothing removed.
            byte[] fileNameData = qf.peek();
            String fileName = new String(fileNameData);
            qf.remove();
            qf.close();

            return fileName;

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }

        return null;
    }

    /**
     * Empties the whole queue through QueueFile.clear; within this class it runs only after an
     * OutOfMemoryError while reading.
     */
    private void deleteQueueFile(Context context) {
        if (context == null) {
            return;
        }

        try {
            File queueFile = new File(context.getFilesDir(), QUEUE_FILE_GDRIVE);
            QueueFile qf = new QueueFile(queueFile);
            qf.clear();
            qf.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Writes one folder id under the given key with EditorUtil.commit; loadFolderIds reads these
     * keys at the start of later runs.
     */
    private void saveFolderId(Context context, String key, String value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        EditorUtil.commit(edit);
    }

}
