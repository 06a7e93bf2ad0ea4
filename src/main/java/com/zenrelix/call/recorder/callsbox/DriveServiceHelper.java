/*
 * Uploads a local file to Google Drive using the resumable upload protocol over plain
 * HttpURLConnection, and finds or creates Drive folders through the Drive client. Every async
 * entry point runs on one single-thread executor, so uploads, folder searches and folder creations
 * run one at a time in the order they were queued. The upload path shares state across runs
 * through AppSettings: a session URI plus a "folder/name" key. resumeOrStartUpload reuses that
 * session only when the key matches, startResumableSession saves a new one, and uploadChunks
 * clears it on success or when the server no longer knows it. Upload callers get
 * "CREATE_FILE_SUCCESS" or "CREATE_FILE_RETRY", or a failed Task when an exception is thrown.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;


class DriveServiceHelper {
    /**
     * One worker thread, so the blocking network calls never run on the caller's thread and queued
     * operations never overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Used only for folder lookup and creation; file uploads send the credential's token over raw
     * HTTP instead.
     */
    private final Drive drive;

    DriveServiceHelper(Drive driveService) {
        drive = driveService;
    }

    /**
     * The Task resolves to a status string or fails with the thrown exception; targetFolder is
     * used as the Drive parent id in the session metadata.
     */
    Task<String> uploadFile(Context context, final String fileName, final String localFile, final String targetFolder, final GoogleAccountCredential credential) {
        return Tasks.call(executor, () -> resumeOrStartUpload(localFile, context, targetFolder, fileName, credential));
    }

    /**
     * Resumes the saved session only when its folder/name key equals the current one; otherwise,
     * or when nothing is saved, it opens a new session.
     */
    private String resumeOrStartUpload(String localFile, Context context, String targetFolder, String fileName, GoogleAccountCredential credential) throws Exception {
        File localUploadingFile = new File(localFile);
        if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "File length: " + localUploadingFile.length());
        String lastRunNewSessionUri = AppSettings.getInstance(context).getUploadSessionUri();

        if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Old session URI: " + lastRunNewSessionUri);

        if (lastRunNewSessionUri != null) {
            String oldSessionData = AppSettings.getInstance(context).getUploadSessionData();
            if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Old session data: " + oldSessionData);

            // oldSessionData is folderId/fileName
            // do checks to find out if we can reuse the last session
            String newSessionData = targetFolder + "/" + fileName;
            if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "New session data: " + newSessionData);

            if (newSessionData.equals(oldSessionData)) {
                URL url = new URL(lastRunNewSessionUri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);

                connection.setConnectTimeout(10000);

                connection.setRequestProperty("Content-Length", "0");
                connection.setRequestProperty("Content-Range", "bytes */" + localUploadingFile.length());

                connection.connect();

                if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Resume upload - response code: " + connection.getResponseCode());
                // 200 or 201 means an earlier run already finished the upload, so the saved
                // session is cleared and the next upload starts fresh.
                if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201) {
                    // file already uploaded
                    AppSettings.getInstance(context).setUploadSessionUri(null);
                    AppSettings.getInstance(context).setUploadSessionData(null);
                    return "CREATE_FILE_SUCCESS";
                } else if (connection.getResponseCode() == 308) {
                    String range = connection.getHeaderField("range");
                    if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Resume upload - range: " + range);
                    // The Range header ends with the last byte received, so "bytes=0-524287" makes
                    // the next chunk start at 524288. Without a Range header no byte was stored
                    // yet, so the upload starts at 0.
                    int chunkStart = range == null ? 0 : Integer.parseInt(range.substring(range.lastIndexOf("-") + 1)) + 1;
                    if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Resume upload - chunkStart: " + chunkStart);
                    return uploadChunks(context, lastRunNewSessionUri, chunkStart, localUploadingFile);
                } else if (connection.getResponseCode() == 404) { // session no longer found, start a new one
                    // This path leaves the old URI in AppSettings until startResumableSession
                    // overwrites it on success.
                    return startResumableSession(context, fileName, targetFolder, credential, localUploadingFile);
                } else if (isRetryableResponseCode(connection.getResponseCode())) {
                    // Transient server errors keep the saved session so a later call can resume
                    // it.
                    return "CREATE_FILE_RETRY";
                } else {
                    throw new IOException("Resume upload fail. Response code: " + connection.getResponseCode());
                }
            } else { // target folder or file name differs from the last session
                return startResumableSession(context, fileName, targetFolder, credential, localUploadingFile);
            }
        } else {
            return startResumableSession(context, fileName, targetFolder, credential, localUploadingFile);
        }
    }

    /**
     * POSTs JSON metadata with the total length and content type in X-Upload headers, then takes
     * the session URI from the Location header. The URI and key are saved before any chunk is
     * sent, so a run that stops mid-upload can be resumed.
     */
    private String startResumableSession(Context context, String fileName, String targetFolder, GoogleAccountCredential credential, File localUploadingFile) throws IOException, GoogleAuthException {
        URL url = new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Fetches an access token for the bearer header; a failure to get one leaves this method
        // as GoogleAuthException.
        String token = credential.getToken();

        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-Upload-Content-Type", "audio/mp3");
        connection.setRequestProperty("X-Upload-Content-Length", String.format(Locale.ENGLISH, "%d", localUploadingFile.length()));

        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        // Both values pass through escapeJson, so a quote or backslash in them keeps the body
        // valid JSON; the name a"b is sent as a\"b.
        String data = "{\"name\": \"" + escapeJson(fileName) + "\", \"parents\": [\"" + escapeJson(targetFolder) + "\"], \"starred\": false}";

        // Computed from the same getBytes() call form that is written below, so the header matches
        // the bytes actually sent.
        connection.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", data.getBytes().length));

        OutputStream os = connection.getOutputStream();
        os.write(data.getBytes());
        os.close();

        connection.connect();

        // Only 200 is taken as a created session; any other code is either a retry status or an
        // exception.
        if (connection.getResponseCode() == 200) { // save the new Session URI
            String newSessionUri = connection.getHeaderField("location");
            if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "New session URI: " + newSessionUri);
            AppSettings.getInstance(context).setUploadSessionUri(newSessionUri);

            String newSessionData = targetFolder + "/" + fileName;
            if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "New session data: " + newSessionData);
            AppSettings.getInstance(context).setUploadSessionData(newSessionData);

            // A fresh session has stored nothing yet, so the upload starts at byte 0.
            return uploadChunks(context, newSessionUri, 0, localUploadingFile);
        } else if (isRetryableResponseCode(connection.getResponseCode())) {
            return "CREATE_FILE_RETRY";
        } else {
            throw new IOException("Initiate resumable upload session fail. Response code: " + connection.getResponseCode());
        }
    }

    /**
     * Sends PUTs of at most 524288 bytes, each with a Content-Range, and takes the next offset
     * from the server's Range reply rather than its own count, so a chunk stored only in part is
     * resent from the right byte. The loop ends only by returning a status or throwing.
     */
    private String uploadChunks(Context context, String sessionUri, int chunkStart, File localUploadingFile) throws IOException {
        HttpURLConnection connection;
        // continue to upload as much chunks as possible until finish or failed
        do {
            URL url = new URL(sessionUri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);

            connection.setConnectTimeout(10000);

            connection.setRequestProperty("Content-Type", "audio/mp3");

            // The length is read again on each pass; an empty file throws instead of sending an
            // invalid range.
            long fileLength = localUploadingFile.length();
            if (fileLength == 0) {
                throw new IOException("Upload file fail. file.length() returned 0");
            }

            long chunkLength;
            // For a 1200000-byte file, the chunks are 0-524287 and 524288-1048575; then 1048576 +
            // 524288 exceeds the length, so the last chunk is 151424 bytes with range "bytes
            // 1048576-1199999/1200000".
            if ((chunkStart + 524288L) > fileLength) {
                chunkLength = ((int) fileLength) - chunkStart;
            } else {
                chunkLength = 524288L;
            }
            connection.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", chunkLength));

            String contentRangeValue = "bytes " + chunkStart + "-" + (((chunkStart + chunkLength) - 1) + "/" + fileLength);
            if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "contentRangeValue: " + contentRangeValue);

            connection.setRequestProperty("Content-Range", contentRangeValue);
            byte[] uploadData = new byte[(int) chunkLength];
            FileInputStream fileInputStream = new FileInputStream(localUploadingFile);
            // A new stream is opened for each chunk and its channel is moved to chunkStart, so the
            // read starts at the offset the server asked for.
            fileInputStream.getChannel().position(chunkStart);
            // -1 means chunkStart is at or past the end of the file.
            int readResult = fileInputStream.read(uploadData, 0, (int) chunkLength);
            if (readResult == -1) {
                throw new IOException("Upload file fail. FileInputStream.read() returned -1");
            }

            fileInputStream.close();

            OutputStream os = connection.getOutputStream();
            os.write(uploadData);
            os.close();

            connection.connect();

            if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Upload - response code: " + connection.getResponseCode());
            // 308 means more bytes are expected, so the loop sends the next chunk; with no Range
            // header it restarts from byte 0.
            if (connection.getResponseCode() == 308) {
                String range = connection.getHeaderField("range");
                if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Upload - range: " + range);
                chunkStart = range == null ? 0 : Integer.parseInt(range.substring(range.lastIndexOf("-") + 1)) + 1;
                if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Upload - chunkStart: " + chunkStart);
            } else if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201) {
                // The upload is complete, so the saved session is cleared and the next file will
                // not try to resume it.
                AppSettings.getInstance(context).setUploadSessionUri(null);
                AppSettings.getInstance(context).setUploadSessionData(null);
                return "CREATE_FILE_SUCCESS";
            } else if (connection.getResponseCode() == 404) { // session no longer found, drop it
                // With no saved URI, the caller's next attempt goes straight to a new session.
                AppSettings.getInstance(context).setUploadSessionUri(null);
                AppSettings.getInstance(context).setUploadSessionData(null);
                return "CREATE_FILE_RETRY";
            } else if (isRetryableResponseCode(connection.getResponseCode())) {
                return "CREATE_FILE_RETRY";
            } else {
                throw new IOException("Upload file fail. Response code: " + connection.getResponseCode());
            }
        } while (true);
    }

    /**
     * These codes count as transient, so callers get "CREATE_FILE_RETRY" instead of an exception.
     */
    private boolean isRetryableResponseCode(int responseCode) {
        return responseCode == 500 || responseCode == 502 || responseCode == 503 || responseCode == 504 || responseCode == 403;
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // null in gives null out.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; a\"b becomes a\\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // escapes a value for use inside a quoted Drive query string
    private static String escapeQuery(String value) {
        if (value == null) {
            return null;
        }
        // Query values sit inside single quotes, so single quotes are escaped after backslashes;
        // O'Neil becomes O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The Task resolves to the new folder's id.
     */
    Task<String> createFolderAsync(final String folderName, final String parentFolderId) {
        return Tasks.call(executor, () -> createFolder(folderName, parentFolderId));
    }

    /**
     * When parentFolderId is null, the metadata carries no parents.
     */
    private String createFolder(String folderName, String parentFolderId) throws Exception {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);

        if (parentFolderId != null) {
            List<String> parents = Collections.singletonList(parentFolderId);
            metadata.setParents(parents);
        }

        // Requests only the id field of the created file, since that is all that is returned.
        com.google.api.services.drive.model.File googleFile = drive.files().create(metadata).setFields("id").execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting folder creation.");
        }

        return googleFile.getId();
    }

    Task<String> findFolderIdAsync(final String folderName, final String parentFolderId) {
        return Tasks.call(executor, () -> findFolderId(folderName, parentFolderId));
    }

    /**
     * Lists non-trashed folders with this name, inside the parent when one is given, across all
     * result pages, and checks each name again case-insensitively. It returns the id of a match or
     * null when none matches.
     */
    private String findFolderId(String folderName, String parentFolderId) throws Exception {
        if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "findFolderId - folderName: " + folderName + "; parentId: " + parentFolderId);
        String pageToken = null;
        String folderId = null;
        String query;
        query = "mimeType='application/vnd.google-apps.folder' and name='" + escapeQuery(folderName) + "'" + " and trashed = false";
        if (parentFolderId != null) {
            query = query + " and '" + escapeQuery(parentFolderId) + "' in parents";
        }

        if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "findFolderId - query: " + query);

        // Any failure, including one from the Drive client, is rethrown as an IOException that
        // carries only the message.
        try {
            do {
                FileList result = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                List<com.google.api.services.drive.model.File> files = result.getFiles();
                for (com.google.api.services.drive.model.File file : files) {
                    if (DebugFlags.DEBUG) Log.d("GDriveServiceHelper", "Found folder: " + file.getName() + " (" + file.getId() + ")");
                    // Entries without a name are skipped.
                    if (file.getName() != null && file.getName().equalsIgnoreCase(folderName)) {
                        folderId = file.getId();
                        break;
                    }
                }

                // Paging goes on until there is no next page token; the break above only leaves
                // the loop over the current page.
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        } catch (Throwable t) {
            throw new IOException("findFolderId error: " + t.getMessage());
        }

        // null when no listed folder matched the name.
        return folderId;
    }
}
