/*
 * Manages one call recording file from creation through cloud sync. createOutputFile builds a
 * timestamped file in the storage folder, keeps it in tempFile and inserts its database record;
 * finishRecording then writes duration and size for that same file, so both must be called on one
 * instance in that order. Uploads are queued by appending the absolute path to a per-service tape
 * QueueFile in the app's files directory and marking the record queued. Moves and deletes are
 * mirrored on Dropbox through async tasks whose results are ignored. The linked-account flags are
 * shared fields that the constructor sets and the auto-sync methods refresh.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class FileRenamer {
    /**
     * Sync status codes written through updateSyncStatusByPath and compared with
     * RecordingInfo.syncStatus: 0 means no sync yet, 1 queued, 2 uploaded.
     */
    public static int stateNone = 0;
    public static int stateQueued = 1;  // queued for upload
    public static int stateUploaded = 2;      // uploaded

    private String mCallerId = "";
    private Context context;
    /**
     * Set only by createOutputFile; finishRecording returns null while it is still null.
     */
    private File tempFile;
    /**
     * Stored as the record's type by saveRecordingInfo; stays "inc" unless setCallInfo runs first.
     */
    private String direction = "inc";
    /**
     * Linked flags read in the constructor; autoSyncFile and autoSyncNewFile reread them, and
     * queueUpload uses whatever values were read last.
     */
    boolean gdriveEnabled;
    boolean sprecordEnabled;
    boolean onedriveEnabled;
    int call_type = -1;
    int call_source = -1;
    boolean prelim_callgroup = false;
    boolean from_callgroup = false;
    /**
     * Each queue holds absolute recording paths as raw bytes; the Dropbox path uses
     * localQueueFile.
     */
    File localQueueFile;
    File gdriveQueueFile;
    File sprecordQueueFile;
    File gmailQueueFile;
    File onedriveQueueFile;

    private boolean mDeletePending = false;
    private boolean mDownloadPending = false;

    FileRenamer(Context c) {
        context = c;
        gdriveEnabled = false;
        PreferenceManager.getDefaultSharedPreferences(c);
        gdriveEnabled = AppSettings.getInstance().isGdriveLinked();
        sprecordEnabled = AppSettings.getInstance().isSprecordLinked();
        onedriveEnabled = AppSettings.getInstance().isOnedriveLinked();
        localQueueFile = new File(c.getFilesDir(), "queue-file");
        gdriveQueueFile = new File(c.getFilesDir(), "queue-file-gdrive");
        sprecordQueueFile = new File(c.getFilesDir(), "queue-file-sprecord");
        gmailQueueFile = new File(c.getFilesDir(), "queue-file-gmail");
        onedriveQueueFile = new File(c.getFilesDir(), "queue-file-onedrive");
    }

    /**
     * The cloud client is initialised again with the current Dropbox token before every delete.
     * Both callbacks are empty, so the outcome of the async delete is not reported or acted on.
     */
    private void deleteRemoteFile(final String filePath) {
        String token = AppSettings.getInstance().getDropboxAccessToken();
        CloudClientHolder.init(token);
        new DropboxDeleteTask(CallRecorderApp.getInstance(), CloudClientHolder.getClient(), new DropboxDeleteTask.DeleteCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception error) {
            }
        }).execute(filePath);
    }

    /**
     * The remote folder is chosen by a substring of the local path. A path containing
     * /mycallbox/allcalls/ maps to /allcalls and one containing /mycallbox/favorites/ maps to
     * /favorites; any other path is skipped. For example, .../mycallbox/favorites/a.mp3 is deleted
     * as /favorites/a.mp3.
     */
    private void deleteRemoteRecording(File file) {
        try {
            String fullPath = file.getAbsolutePath();
            String remoteFolder = "";
            if (fullPath.contains("/mycallbox/allcalls/")) {
                remoteFolder = "/allcalls";
            } else {
                if (fullPath.contains("/mycallbox/favorites/")) {
                    remoteFolder = "/favorites";
                } else {
                    return;
                }
            }

            String remotePath = remoteFolder + "/" + file.getName();
            deleteRemoteFile(remotePath);
        } catch (Exception x) {
            Log.e("CallRecorderFile", "ERROR", x);
        }
    }

    /**
     * Fetches the stored record for r.file. It sets duration to whole seconds since the record's
     * timestamp and size to the file's current length, and returns null on any failure. Example:
     * timestamp 100000 and now 165400 give a difference of 65400 ms, so duration "65". The values
     * are changed only on the returned object and are not written back to the database here.
     */
    public static RecordingInfo fillRecordingInfo(RecordingInfo r) {
        Long now = Long.valueOf(System.currentTimeMillis());
        RecordingInfo retval = null;

        try {
            String oPath = r.file.getAbsolutePath();
            retval = CallBoxManager.getInstance().getRecord(oPath, r.file);

            String timestamp = retval.timestamp;
            // update duration
            Long start = Long.parseLong(timestamp);
            Long diff = Long.valueOf(now.longValue()) - start.longValue();
            retval.duration = "" + diff / 1000L;
            retval.size = (int) r.file.length();
        } catch (Exception e) {
            retval = null;
            Log.e("CallRecorderFile", "ERROR", e);
            return retval;
        }

        return retval;
    }

    /**
     * Uses the same pattern as deleteRemoteFile: the client is reinitialised with the token,
     * pathFrom and pathTo are passed to ServiceCallTask, and its callbacks do nothing.
     */
    private void moveRemoteFile(final String pathFrom, final String pathTo) {
        String token = AppSettings.getInstance().getDropboxAccessToken();
        CloudClientHolder.init(token);
        new ServiceCallTask(CallRecorderApp.getInstance(), CloudClientHolder.getClient(), new ServiceCallTask.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception error) {
            }
        }).execute(pathFrom,pathTo);
    }

    /**
     * Queues the file for the "favorites" auto-sync option of the service that is both linked and
     * the current storage type. Google Drive is checked first, then Dropbox, then OneDrive, so at
     * most one upload is queued. moveRecording calls this for an unsynced file moved with moveMode
     * 0.
     */
    private void autoSyncFile(File file) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean localAccessToken = AppSettings.getInstance().isDropboxLinked();
        boolean dropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        int dropboxOptionType = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_ALL);
        boolean gdriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        int gdriveOptionType = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.GDRIVE_OPTION_ALL);

        gdriveEnabled = AppSettings.getInstance().isGdriveLinked();
        sprecordEnabled = AppSettings.getInstance().isSprecordLinked();

        boolean sprecordAutoSync = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);
        int sprecordOptionType = prefs.getInt("PREF_SPRECORD_OPTION_TYPE", AppConstants.SPRECORD_OPTION_ALL);

        onedriveEnabled = AppSettings.getInstance().isOnedriveLinked();
        boolean onedriveAutoSync = prefs.getBoolean("PREF_ONEDRIVE_AUTO_SYNC", false);
        int onedriveOptionType = prefs.getInt("PREF_ONEDRIVE_OPTION_TYPE", AppConstants.ONEDRIVE_OPTION_ALL);

        if (gdriveEnabled
                && gdriveAutoSync
                && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_GDRIVE
                && gdriveOptionType == AppConstants.GDRIVE_OPTION_FAVORITES) {
            queueGDriveUpload(file, true);
        } else if (localAccessToken
                && dropboxAutoSync
                && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_DROPBOX
                && dropboxOptionType == AppConstants.DROPBOX_OPTION_FAVORITES) {
            from_callgroup = true;
            // With callgroup false, queueUpload skips its Drive and OneDrive branches and the
            // folder trimming, and goes straight to queueDropboxUpload.
            queueUpload(file, "favorites", false);
        } else if (onedriveEnabled
                && onedriveAutoSync
                && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_ONEDRIVE
                && onedriveOptionType == AppConstants.ONEDRIVE_OPTION_FAVORITES) {
            from_callgroup = true;
            queueOneDriveUpload(file);
        }

    }

    /**
     * Inserts the initial database record for a new file. Duration and counter are "0", phone
     * holds the caller id text, type comes from direction, and timestamp is the current time in
     * epoch milliseconds. finishRecording and fillRecordingInfo later subtract that timestamp from
     * the current time to get the duration.
     */
    private void saveRecordingInfo(File file, String contactFullName) {
        String duration = "0";
        String fileName;
        String fullPath;

        try {
            fileName = file.getName();
            fullPath = file.getAbsolutePath();

            RecordingInfo call = new RecordingInfo();
            call.duration = duration;
            call.counter = "0";
            call.file = file;
            call.fileName = fileName;
            call.format = "";
            call.selected = false;
            call.phone = contactFullName;
            call.type = direction;
            // Format is the last three characters of the name, upper-cased, so ".mp3" gives "MP3".
            // When createOutputFile added no extension, these are the last three characters of the
            // caller id. A name shorter than three characters throws, and the catch then skips the
            // insert.
            call.format = fileName.substring(fileName.length() - 3, fileName.length());
            call.format = call.format.toUpperCase();
            Long now = Long.valueOf(System.currentTimeMillis());
            call.timestamp = now.toString();
            call.fullPath = fullPath;

            CallBoxManager db_ = CallBoxManager.getInstance();
            db_.insertRecord(context, call);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The record is marked queued before the queue write, so an IOException leaves the status at
     * queued without a queue entry. Path bytes use the platform default charset. The queue is
     * closed before DropboxService is started, so the entry is already on disk when the service
     * starts.
     */
    private void queueDropboxUpload(File record, String folder) {
        String token = AppSettings.getInstance().getDropboxAccessToken();
        CloudClientHolder.init(token);
        CallBoxManager.getInstance().updateSyncStatusByPath(context, record.getAbsolutePath(), stateQueued);
        try {
            QueueFile qf = new QueueFile(localQueueFile);
            String tmp = record.getAbsolutePath();
            qf.add(tmp.getBytes());
            qf.close();
            Log.i("CallRecorderFile", "Adding file for upload Dropbox: " + tmp);

            DropboxService.startIfNotRunning(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null and deletes the file when it is empty. It also does so when the path equals the
     * file AppSettings flagged as having no data. Otherwise duration is (now minus the record
     * timestamp) / 1000 seconds, and both duration and size are written back by path. The updated
     * record is returned.
     */
    public RecordingInfo finishRecording() {
        Long now = Long.valueOf(System.currentTimeMillis());
        RecordingInfo retval = null;

        try {
            if(tempFile == null) {
                return null;
            }

            if(tempFile.length() == 0) {
                // no data has been recorded.
                Log.d("CallRecorderFile", "Temproraty File is 0 bytes, deleting...");
                tempFile.delete();
                return null;
            }

            String fileNoDataRecorded = AppSettings.getInstance().getFileNoDataRecorded();
            if(fileNoDataRecorded != null) {
                // The flag is cleared before the comparison, so a path stored for an earlier file
                // is used up once and cannot match any later file.
                AppSettings.getInstance().setFileNoDataRecorded(null);
                if(fileNoDataRecorded.equals(tempFile.getAbsolutePath())) {
                    if(DebugFlags.DEBUG) Log.d("CallRecorderFile", "fileNoDataRecorded: " + fileNoDataRecorded + "; deleting...");
                    tempFile.delete();
                    return null;
                }
            }

            retval = CallBoxManager.getInstance().getRecord(tempFile.getAbsolutePath(), tempFile);

            String timestamp = retval.timestamp;
            // update duration
            Long glStart = Long.parseLong(timestamp);
            Long diff = Long.valueOf(now.longValue()) - glStart.longValue();
            retval.duration = "" + diff / 1000L;
            retval.size = (int) tempFile.length();

            CallBoxManager.getInstance().updateDurationByPath(tempFile.getAbsolutePath(),
                    retval.duration);
            CallBoxManager.getInstance().updateSizeByPath(tempFile.getAbsolutePath(),
                    retval.size);
            CallRecorder.isLoading = true;
        } catch (Exception post) {
            Log.e("CallRecorderFile", "ERROR" + post);
            post.printStackTrace();
            retval = null;
        }

        return retval;
    }

    /**
     * The remote copy is deleted only when all of these hold: the record's status is uploaded,
     * Dropbox is the storage type and is linked, and the leave-copy preference is off. Any
     * exception, including one from the record lookup, is only logged.
     */
    void deleteDropboxFile(File inputFile) {
        try {
            String fileName;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean leaveDropboxCopies = prefs.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
            boolean localAccessToken = AppSettings.getInstance().isDropboxLinked();

            fileName = inputFile.getName();
            RecordingInfo record = CallBoxManager.getInstance().getRecord(inputFile.getAbsolutePath(), inputFile);

            // Ignore call that wasn't synced
            if (record.syncStatus != stateUploaded)
                return;

            // Delete from Dropbox
            if (AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_DROPBOX) {
                if (localAccessToken && !leaveDropboxCopies) {
                    deleteRemoteRecording(inputFile);
                }
            }
        } catch (Exception e) {
            Log.e("CallRecorderFile", "deleteDropboxFile", e);
        }
    }

    /**
     * The local file is deleted at once on the calling thread. A new thread then handles the
     * remote copy, the database record and the list refresh. deleteDropboxFile must run before
     * deleteRecord because it reads the sync status from that record.
     */
    public void deleteFile(File file) {
        try {
            file.delete();
            Thread t = new Thread() {
                public void run() {
                    deleteDropboxFile(file);
                    CallBoxManager.getInstance().deleteRecord(file.getAbsolutePath());
                    if(CallRecorder.getInstance() != null) {
                        CallRecorder.getInstance().refreshFromService(0, 0);
                    }
                }
            };
            t.start();
        } catch(OutOfMemoryError e) {
            Log.d("CallRecorderFile", "deleteFile" + e.toString());
            CrashReporter.recordException(e);
        } catch(Exception e) {
            Log.d("CallRecorderFile", "deleteFile" + e.toString());
            CrashReporter.recordException(e);
        }

    }

    /**
     * Creates the empty recording file and its database record and keeps the file in tempFile for
     * finishRecording. Returns null when the storage folder is unset, missing after mkdirs, not
     * writable, or when the file cannot be created. The favorites folder is prepared first as a
     * side step; the new file itself goes in the default location.
     */
    public File createOutputFile(String callerid) {
        File result = null;
        ensureFavoritesDir();
        String storageFolder;
        // API 29 (Q) and later read getDefaultLocationOrDefault and earlier versions read
        // getDefaultLocation. A null from either is handled just below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storageFolder = AppSettings.getInstanceWithContext(context).getDefaultLocationOrDefault();
        } else {
            storageFolder = AppSettings.getInstanceWithContext(context).getDefaultLocation();
        }
        if(storageFolder == null) {
            NullPointerException e = new NullPointerException("rootFolder is null");
            CrashReporter.recordException(e);
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int audioFormat  = prefs.getInt("PREF_AUDIO_FORMAT", 0);
        File rootFolder = new File(storageFolder);
        if (!rootFolder.exists()) {
            try {
                // mkdirs signals failure by returning false, which is not checked here. A folder
                // that still does not exist then fails the canWrite check below and takes the
                // notification path.
                rootFolder.mkdirs();
            } catch (Exception e) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create directory " + rootFolder + ": " + e);
                CrashReporter.recordException(e);
                return null;
            }
        }
        if (!rootFolder.canWrite()) {
            //bail
            String err_msg = "RecordService::makeOutputFile does not have write permission for directory: " + rootFolder;
            Log.e("CallRecorderFile", err_msg);
            CrashReporter.log(err_msg);
            RuntimeException e = new RuntimeException("Permission exception");
            CrashReporter.recordException(e);
            NotificationHelper.showNotification(context, 6,
                    "Error, callBOX does not have write permission. Please open the app and allow Storage permission.");
            return null;
        }


        Calendar cal = Calendar.getInstance();

        // A null caller id becomes "Private". Asterisks are removed, and '+' becomes 'p' only in
        // the file name, so "+123" is named "p123" while the record keeps "+123".
        String callerId = "Private";
        if(callerid != null) {
            callerId = callerid.trim();
        }

        callerId = callerId.replace("*", "");
        String fileCallerId = callerId.replace("+", "p");

        // Fields are joined without zero padding, and one is added to the month because Calendar
        // months start at 0.
        String dateStr = cal.get(Calendar.DAY_OF_MONTH) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" +
                (cal.get(Calendar.YEAR)) + "_" + cal.get(Calendar.HOUR_OF_DAY) + "-" +
                cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);

        // PREF_AUDIO_FORMAT 0 gives .mp3 and 1 gives .wav; any other value leaves the name without
        // an extension.
        String extension = "";
        if(audioFormat == 0) {
            extension = ".mp3";
        } else if(audioFormat == 1) {
            extension = ".wav";
        }
        String fileName = storageFolder + "/CALLBOX_" + dateStr +  "_" +  fileCallerId + extension;

        Log.i("CallRecorderFile", "New Record File:" + fileName);
        try{
            tempFile = new File(fileName);
            tempFile.createNewFile();
            saveRecordingInfo(tempFile, callerId);
            result = tempFile;
        }
        catch(IOException ioe) {
            //bail
            CrashReporter.log("Error Creating tmpfile:" + fileName);
            CrashReporter.recordException(ioe);
            Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create temp file in " + rootFolder + ": " + ioe);
            Toast.makeText(context, "callBox was unable to create temp file in " + rootFolder + ": " + ioe, Toast.LENGTH_LONG).show();
            return null;
        }

        return result;
    }

    /**
     * Uses the same SDK-dependent lookup as createOutputFile, but for the favorites folder.
     * Failures are logged or shown and the method returns without throwing. Write permission is
     * checked only when the folder already existed.
     */
    public void ensureFavoritesDir() {
        String storageFolder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storageFolder = AppSettings.getInstanceWithContext(context).getFavoritesLocationOrDefault();
        } else {
            storageFolder = AppSettings.getInstanceWithContext(context).getFavoritesLocation();
        }
        if(storageFolder == null) {
            NullPointerException e = new NullPointerException("favoritesStorageLocation is null");
            CrashReporter.recordException(e);
            return;
        }
        File favoritesFolder = new File(storageFolder);
        if (!favoritesFolder.exists()) {
            try {
                favoritesFolder.mkdirs();
            } catch (Exception e) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create directory " + favoritesFolder + ": " + e);
                Toast.makeText(context, "callBOX was unable to create the directory " + favoritesFolder + " to store recordings: " + e, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (!favoritesFolder.canWrite()) {
                //bail
                Log.e("CallRecorderFile", "RecordService::makeOutputFile does not have write permission for directory: " + favoritesFolder);
                Toast.makeText(context, "callBOX does not have write permission for the directory directory " + favoritesFolder + " to store recordings", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    // Mirrors a local move on Dropbox, or queues the file for auto sync if it was never uploaded
    public void moveRecording(File fromFile, File file, int moveMode, boolean markedPending) {
        PreferenceManager.getDefaultSharedPreferences(context);
        boolean localAccessToken = AppSettings.getInstance().isDropboxLinked();
        boolean localAccessTokenGD = AppSettings.getInstance().isGdriveLinked();
        boolean localAccessTokenSP = AppSettings.getInstance().isSprecordLinked();
        boolean localAccessTokenOD = AppSettings.getInstance().isOnedriveLinked();
        // Nothing happens unless at least one cloud account is linked.
        if (!localAccessToken && !localAccessTokenGD && !localAccessTokenSP && !localAccessTokenOD) {
            return;
        }

        try {
            RecordingInfo record = CallBoxManager.getInstance().getRecord(file.getAbsolutePath(), file);
            int syncStatus = record.syncStatus;
            // A file that is not uploaded and not marked pending gets no remote move. When
            // moveMode is 0 it is offered to favorites auto-sync instead.
            if (syncStatus != stateUploaded && !markedPending) {
                if(moveMode == 0) {
                    autoSyncFile(file);
                }
                return;
            }
            // Ignore call that wasn't synced
            if (syncStatus == stateNone) {
                return;
            }

            // The folder is again chosen by path substring, but here any path outside
            // /mycallbox/allcalls/ counts as /favorites. Example: moving
            // .../mycallbox/allcalls/a.mp3 to .../mycallbox/favorites/a.mp3 sends /allcalls/a.mp3
            // and /favorites/a.mp3.
            String srcFolder = "/allcalls";
            if (fromFile.getAbsolutePath().contains("/mycallbox/allcalls/")) {
                srcFolder = "/allcalls";
            } else {
                srcFolder = "/favorites";
            }

            String dstFolder = "/allcalls";
            if (file.getAbsolutePath().contains("/mycallbox/allcalls/")) {
                dstFolder = "/allcalls";
            } else {
                dstFolder = "/favorites";
            }

            // A move that stays in the same remote folder returns early even when the names
            // differ, unless markedPending is set.
            if (srcFolder.contentEquals(dstFolder) && !markedPending) {
                return;
            }
            String pathFrom = srcFolder + "/" + fromFile.getName();
            String pathTo = dstFolder + "/" + file.getName();
            moveRemoteFile(pathFrom, pathTo);
        } catch (Exception e) {
            Log.e("CallRecorderFile", "ERROR", e);
            return;
        }

        // This is reached only after moveRemoteFile has been started. The status is therefore set
        // to uploaded before the async call finishes, whatever its result.
        CallBoxManager.getInstance().updateSyncStatusByPath(context,file.getAbsolutePath(), stateUploaded);
    }

    /**
     * Must be called before createOutputFile for the direction to reach the inserted record,
     * because saveRecordingInfo reads direction.
     */
    public void setCallInfo(String contactName, String callDirection, int callType, int callSource) {
        mCallerId = contactName;
        direction = callDirection;
        call_type = callType;
        call_source = callSource;
    }

    /**
     * The path is appended first and the status marked second, so a failed queue write leaves the
     * status unchanged. With queueOnDemand, or below API 31 (S), the upload service is started
     * directly; otherwise GoogleDriveWorker is enqueued.
     */
    public void queueGDriveUpload(File file, boolean queueOnDemand) {
        try {
            QueueFile qf = new QueueFile(gdriveQueueFile);
            String tmp = file.getAbsolutePath();
            qf.add(tmp.getBytes());

            qf.close();
            CallBoxManager.getInstance().updateSyncStatusByPath(context, tmp, stateQueued);
            if(queueOnDemand) {
                GoogleDriveService.startUploadService(context);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                GoogleDriveService.startUploadService(context);
            } else {
                GoogleDriveWorker.enqueueUpload(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only appends the path and marks it queued; unlike the Dropbox and Drive methods it starts no
     * service or worker itself.
     */
    public void queueOneDriveUpload(File file) {
        try {
            QueueFile qf = new QueueFile(onedriveQueueFile);
            String tmp = file.getAbsolutePath();
            qf.add(tmp.getBytes());

            qf.close();
            CallBoxManager.getInstance().updateSyncStatusByPath(context, tmp, stateQueued);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With callgroup true, the current storage type picks Drive or OneDrive if that account is
     * linked. Otherwise the file goes to Dropbox with remoteFolder cut to its last '/' segment, so
     * "groups/family" becomes "/family". A folder with no '/' makes substring(-1) throw; that is
     * logged and nothing is queued. Always returns false.
     */
    public boolean queueUpload(File file, String remoteFolder, boolean callgroup) {
        try {
            if (callgroup && gdriveEnabled && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_GDRIVE) {
                queueGDriveUpload(file, true);
            } else if (callgroup && onedriveEnabled && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_ONEDRIVE) {
                queueOneDriveUpload(file);
            } else {
                if(callgroup) {
                    remoteFolder = remoteFolder.substring(remoteFolder.lastIndexOf("/"));
                }
                queueDropboxUpload(file, remoteFolder);
            }
        } catch (Exception e) {
            Log.e("CallRecorderFile", "ERROR", e);
        }


        return false;
    }

    /**
     * Works like autoSyncFile, but requires each service's "all" option instead of "favorites".
     * Drive is queued with queueOnDemand false, so on API 31 and later the upload goes through the
     * worker.
     */
    public void autoSyncNewFile(File file) {
        prelim_callgroup = true;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean localAccessToken = AppSettings.getInstance().isDropboxLinked();
        boolean dropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        int dropboxOptionType = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_ALL);
        boolean gdriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        int gdriveOptionType = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.GDRIVE_OPTION_ALL);

        gdriveEnabled = AppSettings.getInstance().isGdriveLinked();
        sprecordEnabled = AppSettings.getInstance().isSprecordLinked();
        boolean sprecordAutoSync = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);
        int sprecordOptionType = prefs.getInt("PREF_SPRECORD_OPTION_TYPE", AppConstants.SPRECORD_OPTION_ALL);

        onedriveEnabled = AppSettings.getInstance().isOnedriveLinked();
        boolean onedriveAutoSync = prefs.getBoolean("PREF_ONEDRIVE_AUTO_SYNC", false);
        int onedriveOptionType = prefs.getInt("PREF_ONEDRIVE_OPTION_TYPE", AppConstants.ONEDRIVE_OPTION_ALL);

        if (gdriveEnabled && gdriveAutoSync && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_GDRIVE
                && gdriveOptionType == AppConstants.GDRIVE_OPTION_ALL) {
            queueGDriveUpload(file, false);
        } else if (localAccessToken && dropboxAutoSync && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_DROPBOX
                && dropboxOptionType == AppConstants.DROPBOX_OPTION_ALL) {
            queueUpload(file, "/allcalls", false);
        } else if (onedriveEnabled && onedriveAutoSync && AppSettings.getInstance().getStorageType() == AppConstants.CLOUD_ONEDRIVE
                && onedriveOptionType == AppConstants.ONEDRIVE_OPTION_ALL) {
            queueOneDriveUpload(file);
        }
    }




    File getGdriveQueueFile() {
        return gdriveQueueFile;
    }
}
