/*
 * Creates the file each call is recorded into, stores its metadata in CallDataManager, fills in
 * duration and size when recording ends, and routes recordings to cloud upload queues.
 * createOutputFile sets tempFile and finishRecording reads it, so each recording needs those calls
 * in that order; setRecordingInfo must come first for its call direction to be stored. Queuing
 * appends the file's absolute path to a per-service tape QueueFile in the app's files directory
 * and marks the record QUEUED. Deletions and moves between the allcalls and favorites folders go
 * to tasks given a client initialised with the Dropbox token.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import com.squareup.tape.QueueFile;

/**
 * Low-level access to saving files in preferred location
 */
public class RecordingFileManager {
    /**
     * Sync states written through updateSyncStatusByPath and compared with
     * RecordingInfo.syncStatus: 0 pending, 1 queued, 2 uploaded.
     */
    public static int STATE_PENDING=0;
    public static int STATE_QUEUED=1;
    public static int STATE_UPLOADED=2;

    /**
     * Set by createOutputFile and read by finishRecording, which returns null while it is still
     * null.
     */
    private File tempFile;
    private Context context;
    private String recordingName = "";
    /**
     * Stored as the recording's type by saveRecordInfo; stays "inc" unless setRecordingInfo
     * replaces it before createOutputFile.
     */
    private String callDirection = "inc";
    int recordSource = -1;
    int recordMode = -1;
    /**
     * Queue used by queueDropboxUpload. Every queue file here holds one absolute path per entry.
     */
    File queueFile;
    File gdriveQueueFile;
    File sprecordQueueFile;
    File gmailQueueFile;
    File onedriveQueueFile;
    boolean syncStarted = false;
    boolean favoritesQueued = false;
    /**
     * Holds AppSettings.isGoogleDriveLinked(). It is refreshed in autoUploadFile and autoSyncFile
     * and gates the Google Drive branches there and in uploadToDropbox.
     */
    boolean dropboxEnabled;
    boolean gdriveEnabled = false;
    boolean onedriveEnabled = false;
    private boolean syncPending = false;
    private boolean syncRunning = false;



    /**
     * Reads the link flags once; autoUploadFile and autoSyncFile read them again so that later
     * link changes are seen. The queue files are only named here, not opened.
     */
    RecordingFileManager (Context context) {
        this.context = context;
        dropboxEnabled = false;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dropboxEnabled = AppSettings.getInstance().isGoogleDriveLinked();
        gdriveEnabled = AppSettings.getInstance().isSprecordLinked();
        onedriveEnabled = AppSettings.getInstance().isOneDriveLinked();

        queueFile = new File(context.getFilesDir(), "queue-file");
        gdriveQueueFile = new File(context.getFilesDir(), "queue-file-gdrive");
        sprecordQueueFile = new File(context.getFilesDir(), "queue-file-sprecord");
        gmailQueueFile = new File(context.getFilesDir(), "queue-file-gmail");
        onedriveQueueFile = new File(context.getFilesDir(), "queue-file-onedrive");
    }

    /**
     * Starts a LookupTask with a single remote path, using a client initialised from the Dropbox
     * token. Both callbacks are empty, so the outcome is not seen here.
     */
    private void uploadFile(String remotePath) {
        ApiClientHolder.initClient(AppSettings.getInstance().getDropboxToken());
        LookupTask lookupTask = new LookupTask(CallRecorderApp.getAppContext(), ApiClientHolder.getClient(), new LookupTask.LookupCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        String[] parts = new String[1];
        parts[0] = remotePath;
        lookupTask.execute(parts);
    }

    /**
     * Maps the local path to a remote one by its folder segment, e.g. /x/mycallbox/favorites/a.mp3
     * gives /favorites/a.mp3. A file in neither folder makes no remote call. Only the file name is
     * kept, so any subfolder below allcalls or favorites is dropped.
     */
    private void sendPathToRemote(File file) {
        try {
            String remotePath = "";
            String filePath = file.getAbsolutePath();
            if (filePath.contains("/mycallbox/allcalls/")) {
                remotePath = "/allcalls" + "/" + file.getName();
            } else if (filePath.contains("/mycallbox/favorites/")) {
                remotePath = "/favorites" + "/" + file.getName();
            } else {
                return;
            }

            uploadFile(remotePath);
        } catch (Exception e) {
            Log.e("CallRecorderFile", "ERROR", e);
        }
    }

    /**
     * Returns a fresh RecordingInfo from CallDataManager with duration and size filled in, without
     * writing them back as finishRecording does. Duration is whole seconds from the stored start
     * timestamp to now: a start of 1000 ms and a now of 66500 ms give 65, since integer division
     * drops the 0.5 s. Any exception, such as a non-numeric timestamp, yields null.
     */
    public static RecordingInfo withDuration(RecordingInfo ri) {
        Long endTimeMsec = System.currentTimeMillis();
        try {
            CallDataManager cdm = CallDataManager.getInstance();
            RecordingInfo newRi = cdm.findRecording(ri.file.getAbsolutePath(), ri.file);
            Long startTimeMsec = Long.parseLong(newRi.timestamp);
            Long callDuration = (endTimeMsec - startTimeMsec) / 1000;
            newRi.duration = "" + callDuration;
            newRi.size = (int) ri.file.length();

            return newRi;
        } catch (Exception e) {
            Log.e("CallRecorderFile", "ERROR", e);
            return null;
        }
    }

    /**
     * Runs a ServiceCallTask with the old and the new remote path, in that order, using a client
     * initialised from the Dropbox token; the empty callbacks leave the result unobserved.
     */
    private void moveFile(String pathFrom, String pathTo) {
        ApiClientHolder.initClient(AppSettings.getInstance().getDropboxToken());
        ServiceCallTask serviceCallTask = new ServiceCallTask(CallRecorderApp.getAppContext(), ApiClientHolder.getClient(), new ServiceCallTask.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        String[] parts = new String[2];
        parts[0] = pathFrom;
        parts[1] = pathTo;
        serviceCallTask.execute(parts);
    }

    /**
     * Used by handleRecordingMove for a recording that was not yet uploaded. It re-reads the link
     * flags and sync preferences and then queues the file with at most one service. That service
     * must match getCloudService(), be linked, have auto sync on, and have its option type set to
     * the favorites choice. If no branch matches, nothing is queued.
     */
    private void autoUploadFile(File file) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dropboxLinked = AppSettings.getInstance().isDropboxLinked();

        // Dropbox
        boolean autoSyncNew = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        int selectionType = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_ALL);

        // Google Drive
        boolean autoSyncNewGdrive = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        int selectionTypeGdrive = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.GDRIVE_OPTION_ALL);
        this.dropboxEnabled = AppSettings.getInstance().isGoogleDriveLinked();
        this.gdriveEnabled = AppSettings.getInstance().isSprecordLinked();

        // SPRecord
        boolean autoSyncNewSprecord = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);
        int selectionTypeSprecord = prefs.getInt("PREF_SPRECORD_OPTION_TYPE", AppConstants.SPRECORD_OPTION_ALL);


        this.onedriveEnabled = AppSettings.getInstance().isOneDriveLinked();
        boolean autoSyncNewOnedrive = prefs.getBoolean("PREF_ONEDRIVE_AUTO_SYNC", false);
        int selectionTypeOnedrive = prefs.getInt("PREF_ONEDRIVE_OPTION_TYPE", AppConstants.ONEDRIVE_OPTION_ALL);


            // Google Drive is queued with noDelay true, so its upload service starts at once on
            // every Android version.
            if (dropboxEnabled && autoSyncNewGdrive && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_GDRIVE
                    && selectionTypeGdrive == AppConstants.GDRIVE_OPTION_FAVORITES) { // Google Drive
                queueGoogleDriveUpload(file, true);
            } else if (dropboxLinked && autoSyncNew && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_DROPBOX
                    && selectionType == AppConstants.DROPBOX_OPTION_FAVORITES) { // Dropbox

                // Set on the Dropbox and OneDrive favorites paths, not on the Google Drive one.
                favoritesQueued = true;
                uploadToDropbox(file, "favorites", false);
            } else if (onedriveEnabled && autoSyncNewOnedrive && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_ONEDRIVE
                    && selectionTypeOnedrive == AppConstants.ONEDRIVE_OPTION_FAVORITES) { // OneDrive
                favoritesQueued = true;
                queueOneDriveUpload(file);

            }
    }

    /**
     * Inserts the new recording with duration and counter "0" and the current time in milliseconds
     * as its timestamp; finishRecording and withDuration later subtract this timestamp from the
     * end time. The format is the last three characters of the name in upper case, e.g. a.mp3
     * gives MP3. Any failure, including a name under three characters, is printed and the file is
     * left without a record.
     */
    private void saveRecordInfo(File file, String phoneNo) {
        try {
            String newFileName = file.getName();
            String newFilePath = file.getAbsolutePath();
            RecordingInfo ri = new RecordingInfo();
            ri.duration = "0";
            ri.counter = "0";
            ri.file = file;
            ri.fileName = newFileName;
            ri.format = "";
            ri.selected = false;
            ri.phone = phoneNo;
            ri.type = callDirection;
            ri.format = newFileName.substring(newFileName.length() - 3, newFileName.length());
            ri.format = ri.format.toUpperCase();
            ri.timestamp = Long.valueOf(System.currentTimeMillis()).toString();
            ri.fullPath = newFilePath;
            CallDataManager.getInstance().insertRecording(context, ri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Marks the record QUEUED, appends its path to the Dropbox queue file, closes the queue, and
     * then starts DropboxService unless it is already running. An IOException from the queue file
     * is only printed.
     */
    private void queueDropboxUpload(File file, String uploadDir) {
        ApiClientHolder.initClient(AppSettings.getInstance().getDropboxToken());
        CallDataManager.getInstance().updateSyncStatusByPath(context, file.getAbsolutePath(), STATE_QUEUED);

        try {
            QueueFile queueFileWrap = new QueueFile(queueFile);
            String path = file.getAbsolutePath();
            queueFileWrap.add(path.getBytes());
            queueFileWrap.close();
            Log.i("CallRecorderFile", "Adding file for upload Dropbox: " + path);
            DropboxService.startIfNotRunning(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Finalises the file made by createOutputFile and returns its record with duration and size,
     * or null when there is nothing to keep. Both values are also written back to CallDataManager
     * by path.
     */
    public RecordingInfo finishRecording() {
        // Taken before any checks or lookups, so their time is not added to the duration.
        Long endTimeMsec = System.currentTimeMillis();
        try {

            if (tempFile == null) {
                return null;
            }

            // An empty file means nothing was recorded, so it is deleted and null is returned.
            if (tempFile.length() == 0) {
                Log.d("CallRecorderFile", "Temproraty File is 0 bytes, deleting...");
                tempFile.delete();
                return null;
            }
            // A one-shot marker: it is cleared as soon as it is read, whether or not it names this
            // file. A file that matches it is deleted and null is returned.
            String fileNoDataRecorded = AppSettings.getInstance().getNoDataRecordedFile();
            if (fileNoDataRecorded != null) {
                AppSettings.getInstance().setNoDataRecordedFile(null);
                if (fileNoDataRecorded.equals(tempFile.getAbsolutePath())) {
                    if(DebugFlags.DEBUG) {
                        Log.d("CallRecorderFile", "fileNoDataRecorded: " + fileNoDataRecorded + "; deleting...");
                    }
                    tempFile.delete();
                    return null;
                }
            }

            CallDataManager cdm = CallDataManager.getInstance();
            RecordingInfo ri = cdm.findRecording(tempFile.getAbsolutePath(), tempFile);
            Long startTimeMsec = Long.parseLong(ri.timestamp);

            Long callDuration = (endTimeMsec - startTimeMsec) / 1000;
            ri.duration = "" + callDuration;
            ri.size = (int)tempFile.length();

            cdm.updateDurationByPath(tempFile.getAbsolutePath(), ri.duration);
            cdm.updateSizeByPath(tempFile.getAbsolutePath(), ri.size);
            CallRecorder.isLoading = true;

            return ri;
        }
        catch (Exception e)
        {
            Log.e("CallRecorderFile", "ERROR" + e );
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Passes the file to sendPathToRemote only when every condition holds: the stored status is
     * UPLOADED, the cloud service is Dropbox, Dropbox is linked, and PREF_DROPBOX_LEAVE_COPY is
     * off. It reads the database record, so it must run before deleteRecording. Any exception is
     * logged and swallowed.
     */
    void deleteDropboxFile(File file) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean keepOnDropbox = prefs.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
            boolean dropboxLinked = AppSettings.getInstance().isDropboxLinked();
            String filename = file.getName();

            CallDataManager cachedCdm = CallDataManager.getInstance();
            RecordingInfo cachedRecordingInfo = cachedCdm.findRecording(file.getAbsolutePath(), file);
            if (cachedRecordingInfo.syncStatus != RecordingFileManager.STATE_UPLOADED) {
                return;
            }


            if (AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_DROPBOX) {
                if (dropboxLinked) {
                    if (!keepOnDropbox) {
                        sendPathToRemote(file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CallRecorderFile", "deleteDropboxFile", e);
        }
    }


    /**
     * Deletes the local file at once, then on a new thread handles remote cleanup, removes the
     * database record and stops the recording service if a CallRecorder instance exists.
     * deleteDropboxFile runs first on that thread because it needs the sync status that
     * deleteRecording removes. An OutOfMemoryError, such as one from starting the thread, is
     * logged and reported instead of thrown.
     */
    public void deleteFile(File file) {
        try {
            file.delete();
            Thread myThread = new Thread() {
                @Override
                public void run() {
                    deleteDropboxFile(file);
                    CallDataManager.getInstance().deleteRecording(file.getAbsolutePath());
                    if (CallRecorder.getInstance() != null) {
                        CallRecorder.getInstance().stopRecordingService();
                    }
                }
            };
            myThread.start();

        } catch (OutOfMemoryError oom) {
            Log.d("CallRecorderFile", "deleteFile" + oom.toString());
            CrashReporter.recordException(oom);
        } catch (Exception e) {
            Log.d("CallRecorderFile", "deleteFile" + e.toString());
            CrashReporter.recordException(e);
        }
    }

    /**
     * Generate the name for the new call recording output file
     *
     * @param phone_number the phone number, might contain extra characters and needs to be sanitized
     * @return the new output file
     */

    public File createOutputFile(String phone_number) {
        // The favorites folder is prepared first; its problems only show a toast and do not stop
        // the recording file from being created.
        ensureFavoritesFolder();

        String rootFolder;
        // From Android Q on, getRecordingsFolder is used; earlier versions use
        // getLegacyRecordingsFolder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            rootFolder = AppSettings.with(context).getRecordingsFolder();
        } else {
            rootFolder = AppSettings.with(context).getLegacyRecordingsFolder();
        }

        // Without a folder no file can be made, so the problem is reported and null is returned.
        if (rootFolder == null) {
            NullPointerException e = new NullPointerException("rootFolder is null");
            CrashReporter.recordException(e);
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 selects .mp3 and 1 selects .wav; any other value leaves the name without an extension.
        int audioFormat = prefs.getInt("PREF_AUDIO_FORMAT", 0);


        final File dir = new File(rootFolder);
        if (!dir.exists()) {
            // attempt to create the directory here
            try {
                // mkdirs reports failure by returning false rather than throwing; the canWrite
                // check below then stops on a folder that still cannot be written.
                dir.mkdirs();
            } catch (Exception e) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create directory " + dir + ": " + e);
                CrashReporter.recordException(e);
                return null;
            }
        }
        // An unwritable folder is reported and notification 6 asks the user to grant storage
        // permission; then null is returned.
        if (!dir.canWrite()) {
            String errorMsg = "RecordService::makeOutputFile does not have write permission for directory: " + dir;
            Log.e("CallRecorderFile", errorMsg);
            CrashReporter.log(errorMsg);
            CrashReporter.recordException(new RuntimeException("Permission exception"));

            String permissionNotification = "Error, callBOX does not have write permission. Please open the app and allow Storage permission.";
            NotificationHelper.showNotification(context, 6, permissionNotification);


            return null;
        }

        Calendar now = Calendar.getInstance();
        // A null number becomes "Private". '*' is removed for both the stored phone and the file
        // name, and '+' becomes 'p' only in the name: " +1*23 " is stored as "+123" and named
        // p123.
        String phone_number_cl = phone_number != null ?  phone_number.trim() : "Private";
        String phone_number_c2 = phone_number_cl.replace("*", "");
        String phone_number_c3 = phone_number_c2.replace("+", "p");

        String extension = "";
        if (audioFormat == 0) {
            extension = ".mp3";
        } else if (audioFormat == 1) {
            extension = ".wav";
        }

        StringBuilder outputFileBuilder = new StringBuilder();
        // Parts are not zero-padded, and the month has 1 added because Calendar.MONTH counts from
        // 0; a call at 9:05:07 gives ..._9-5-7_p123.mp3.
        outputFileBuilder.append(rootFolder).append('/').append("CALLBOX_").append(
                Integer.toString(now.get(Calendar.DAY_OF_MONTH))).append('-').append(
                Integer.toString(now.get(Calendar.MONTH) + 1)).append('-').append(
                Integer.toString(now.get(Calendar.YEAR))).append('_').append(
                Integer.toString(now.get(Calendar.HOUR_OF_DAY))).append('-').append(
                Integer.toString(now.get(Calendar.MINUTE)))
                .append('-')
                .append(Integer.toString(now.get(Calendar.SECOND)))
                .append('_').append(phone_number_c3).append(extension);

        String outputFile = outputFileBuilder.toString();
        Log.i("CallRecorderFile", "New Record File:" + outputFile);


        try {

            // This is the file finishRecording later finalises; the stored phone is the
            // '*'-stripped number, not the form used in the file name.
            tempFile = new File(outputFile);
            tempFile.createNewFile();
            saveRecordInfo(tempFile, phone_number_c2);
            return tempFile;

        } catch (IOException e) {
            String errorMsg = "Error Creating tmpfile:" + outputFile;
            CrashReporter.log(errorMsg);
            CrashReporter.recordException(e);
            Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create temp file in " + dir + ": " + e);
            Toast.makeText(context, "callBox was unable to create temp file in " + dir + ": " + e, Toast.LENGTH_LONG).show();
            return null;
        }

    }

    /**
     * Creates the favorites folder if it is missing, choosing the scoped or legacy location by
     * Android version as createOutputFile does. Problems are only logged, reported or toasted and
     * nothing is returned, so callers carry on.
     */
    public void ensureFavoritesFolder() {
        String rootFolder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            rootFolder = AppSettings.with(context).getScopedFavoritesFolder();
        } else {
            rootFolder = AppSettings.with(context).getLegacyFavoritesFolder();
        }

        if (rootFolder == null) {
            NullPointerException e = new NullPointerException("favoritesStorageLocation is null");
            CrashReporter.recordException(e);
            return;
        }

        final File dir = new File(rootFolder);
        if (!dir.exists()) {
            // attempt to create the directory here
            try {
                dir.mkdirs();
            } catch (Exception e) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create directory " + dir + ": " + e);
                Toast.makeText(context, "callBOX was unable to create the directory " + dir + " to store recordings: " + e, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (!dir.canWrite()) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile does not have write permission for directory: " + dir);
                Toast.makeText(context, "callBOX does not have write permission for the directory directory " + dir + " to store recordings", Toast.LENGTH_LONG).show();
                return;
            }
        }

    }



    /***
     * Method is to keep the file consistent of where it's saved.
     */

    public void handleRecordingMove (File from, File to, int moveMode, boolean markedPending) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dropboxLinked = AppSettings.getInstance().isDropboxLinked();
        boolean gdriveLinked = AppSettings.getInstance().isGoogleDriveLinked();
        boolean sprecordLinked = AppSettings.getInstance().isSprecordLinked();
        boolean onedriveLinked = AppSettings.getInstance().isOneDriveLinked();

        // Nothing happens when no cloud service is linked. The record is looked up by the
        // destination path, so it must already be stored under the new path.
        if (dropboxLinked || gdriveLinked || sprecordLinked || onedriveLinked) {
            try {
                RecordingInfo recInfo = CallDataManager.getInstance().findRecording(to.getAbsolutePath(), to);
                // A recording not yet uploaded is not moved remotely. When moveMode is 0 it goes
                // to autoUploadFile instead.
                if (recInfo.syncStatus != RecordingFileManager.STATE_UPLOADED && !markedPending) {
                    if (moveMode == 0) {
                        autoUploadFile(to);
                    }
                    return;
                }

                // Reached only when the status is UPLOADED or markedPending is true.
                if (recInfo.syncStatus == STATE_PENDING) {
                    return;
                }

                // Any path outside the allcalls folder counts as favorites. So a move from
                // .../mycallbox/allcalls/a.mp3 to .../mycallbox/favorites/a.mp3 calls moveFile
                // with "/allcalls/a.mp3" and "/favorites/a.mp3".
                String fromLabel = "/allcalls";
                String toLabel = "/allcalls";
                if (!from.getAbsolutePath().contains("/mycallbox/allcalls/")) {
                    fromLabel = "/favorites";
                }

                if (!to.getAbsolutePath().contains("/mycallbox/allcalls/")) {
                    toLabel = "/favorites";
                }

                // Moves only when the folder changes, or always when markedPending is true. A rename
                // within the same folder returns without a remote call.
                if (!fromLabel.contentEquals(toLabel) || markedPending) {
                    String pathFrom = fromLabel + "/" + from.getName();
                    String pathTo = toLabel + "/" + to.getName();
                    moveFile(pathFrom, pathTo);
                } else {
                    return;
                }
            } catch (Exception e) {
                Log.e("CallRecorderFile", "ERROR", e);
                return;
            }
            // Reached only after moveFile was started, because every other path returns earlier;
            // the status becomes UPLOADED without waiting for the task's result.
            CallDataManager.getInstance().updateSyncStatusByPath(context, to.getAbsolutePath(), STATE_UPLOADED);
        }
    }

    /**
     * Call before createOutputFile, since saveRecordInfo reads the direction when it inserts the
     * record.
     */
    public void setRecordingInfo(String recordingName, String callDirection, int recordSource, int recordMode) {
        this.recordingName = recordingName;
        this.callDirection = callDirection;
        this.recordSource = recordSource;
        this.recordMode = recordMode;
    }

    /**
     * Appends the path to the Google Drive queue file and then marks the record QUEUED. With
     * noDelay the upload service starts at once; without it, GoogleDriveService is started below
     * Android S and GoogleDriveWorker is enqueued from S on. Any exception, including one from the
     * queue file, is printed and the remaining steps are skipped.
     */
    public void queueGoogleDriveUpload(File file, boolean noDelay) {
        try {

            QueueFile queueFileWrap = new QueueFile(gdriveQueueFile);
            String path = file.getAbsolutePath();
            queueFileWrap.add(path.getBytes());
            queueFileWrap.close();
            CallDataManager.getInstance().updateSyncStatusByPath(context, path, STATE_QUEUED);

            if (noDelay) {
                GoogleDriveService.startUploadService(context);
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                    GoogleDriveService.startUploadService(context);
                } else {
                    GoogleDriveWorker.enqueueUpload(context);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Queues the path and marks the record QUEUED, but starts no service or worker itself.
     */
    public void queueOneDriveUpload(File file) {
        try {
            QueueFile queueFileWrap = new QueueFile(onedriveQueueFile);
            String path = file.getAbsolutePath();
            queueFileWrap.add(path.getBytes());
            queueFileWrap.close();
            CallDataManager.getInstance().updateSyncStatusByPath(context, path, STATE_QUEUED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns false. With fromQueue set, a Google Drive cloud service plus dropboxEnabled
     * sends the file to the Google Drive queue, and a linked, selected OneDrive sends it to the
     * OneDrive queue. Any other case goes to the Dropbox queue.
     */
    public boolean uploadToDropbox(File file, String uploadDir, boolean fromQueue) {

            try {
            if (fromQueue && dropboxEnabled && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_GDRIVE) {
                queueGoogleDriveUpload(file, true);
                return false;
            }

            if (fromQueue && onedriveEnabled && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_ONEDRIVE) {
                queueOneDriveUpload(file);
            } else {
                String directory = uploadDir;
                if (fromQueue) {
                    // From a queue the directory is cut to its last segment, e.g. "/x/allcalls"
                    // becomes "/allcalls". A value with no '/' makes substring(-1) throw, which is
                    // logged below.
                    directory = uploadDir.substring(uploadDir.lastIndexOf("/"));
                }
                queueDropboxUpload(file, directory);
            }

        } catch (Exception e) {
            Log.e("CallRecorderFile", "ERROR", e);
        }

        return false;
    }
    /**
     * The all-recordings counterpart of autoUploadFile: it refreshes the same flags and queues
     * with at most one service. Each branch requires the ALL option type, Dropbox uploads go to
     * /allcalls, and Google Drive is queued with noDelay false so that Android S and later use the
     * worker. syncStarted is set before anything else.
     */
    public void autoSyncFile(File file) {
        syncStarted = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dropboxLinked = AppSettings.getInstance().isDropboxLinked();

        // Dropbox
        boolean autoSyncNew = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        int selectionType = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_ALL);

        // Google Drive
        boolean autoSyncNewGdrive = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        int selectionTypeGdrive = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.GDRIVE_OPTION_ALL);
        this.dropboxEnabled = AppSettings.getInstance().isGoogleDriveLinked();
        this.gdriveEnabled = AppSettings.getInstance().isSprecordLinked();

        // SPRecord
        boolean autoSyncNewSprecord = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);
        int selectionTypeSprecord = prefs.getInt("PREF_SPRECORD_OPTION_TYPE", AppConstants.SPRECORD_OPTION_ALL);

        this.onedriveEnabled = AppSettings.getInstance().isOneDriveLinked();
        boolean autoSyncNewOnedrive = prefs.getBoolean("PREF_ONEDRIVE_AUTO_SYNC", false);
        int selectionTypeOnedrive = prefs.getInt("PREF_ONEDRIVE_OPTION_TYPE", AppConstants.ONEDRIVE_OPTION_ALL);


            if (dropboxEnabled && autoSyncNewGdrive && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_GDRIVE
                    && selectionTypeGdrive == AppConstants.GDRIVE_OPTION_ALL) { // Google Drive
                queueGoogleDriveUpload(file, false);
            } else if (dropboxLinked && autoSyncNew && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_DROPBOX
                    && selectionType == AppConstants.DROPBOX_OPTION_ALL) { // Dropbox

                uploadToDropbox(file, "/allcalls", false);
            } else if (onedriveEnabled && autoSyncNewOnedrive && AppSettings.getInstance().getCloudService() == AppConstants.CLOUD_ONEDRIVE
                    && selectionTypeOnedrive == AppConstants.ONEDRIVE_OPTION_ALL) { // OneDrive
                queueOneDriveUpload(file);

            }

    }


    /**
     * Gives callers in this package the same Google Drive queue path that queueGoogleDriveUpload
     * writes to.
     */
    File getGdriveQueueFile() {
        return gdriveQueueFile;
    }
}
