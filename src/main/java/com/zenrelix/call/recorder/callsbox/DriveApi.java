/*
 * Uploads a recording file to Google Drive through the resumable upload protocol, and finds or
 * creates Drive folders. Each call runs as a Task on one single-thread executor, so jobs run one
 * at a time in submission order. An upload goes through resumeOrCreateUpload, which reuses the
 * session URI and the "folderId/fileName" key saved in AppSettings when they match the current
 * upload, asks the server how much it holds and continues from there. Otherwise
 * createResumableSession opens and saves a new session and hands off to uploadChunks. Results are
 * status strings, "CREATE_FILE_SUCCESS" or "CREATE_FILE_RETRY"; other failures throw IOException
 * and fail the task.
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

class DriveApi {

    /**
     * One thread means folder lookups and uploads from this class never overlap, including their
     * reads and writes of the saved session in AppSettings.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    DriveApi(Drive drive) {
        this.drive = drive;
    }

    // Escapes a value for use inside a JSON string literal.
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b becomes a\"b.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Escapes a value for use inside a quoted Drive query literal.
    private static String escapeQuery(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * POSTs JSON metadata (name, parent folder, not starred) together with the upload's content
     * type and total length. On 200, the Location header is the new session URI. The URI and its
     * "folderId/fileName" key are saved before any bytes are sent, so a later call can resume this
     * session, and then the upload starts at byte 0.
     */
    private String createResumableSession(Context context, String fileName, String folderId, GoogleAccountCredential accountCredential, File file) throws IOException, GoogleAuthException {
        URL url = new URL(drive.getRootUrl() + "upload/drive/v3/files?uploadType=resumable");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // getToken can throw GoogleAuthException, which propagates and fails the task.
        connection.setRequestProperty("Authorization", "Bearer " + accountCredential.getToken());
        connection.setRequestProperty("X-Upload-Content-Type", "audio/mp3");
        connection.setRequestProperty("X-Upload-Content-Length", String.format(Locale.ENGLISH,"%d", file.length()));
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        String metadataContent =  "{\"name\": \"" + escapeJson(fileName) +"\", \"parents\": [\"" + escapeJson(folderId) + "\"], \"starred\": false}";
        // The length is counted from the same getBytes() encoding that is written below, so the
        // declared and sent sizes agree.
        connection.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", metadataContent.getBytes().length));
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(metadataContent.getBytes());
        outputStream.close();
        connection.connect();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String sessionUri = connection.getHeaderField("location");
            if (DebugFlags.DEBUG) {
                Log.d("GDriveServiceHelper", "New session URI: " + sessionUri);
            }
            AppSettings.getInstance(context).setUploadSessionUri(sessionUri);
            // Same key format that resumeOrCreateUpload compares against to decide whether a saved
            // session belongs to this upload.
            String sessionData =  folderId + "/" +fileName;
            if (DebugFlags.DEBUG) {
                Log.d("GDriveServiceHelper", "New session data: " + sessionData);
            }
            AppSettings.getInstance(context).setUploadSessionData(sessionData);
            // Upload File Content.
            return uploadChunks( context, sessionUri, 0, file);
        }
        else if (isRetryableResponseCode(connection.getResponseCode())) {
            // No session is saved on this path, so the next attempt starts over with a new POST.
            return "CREATE_FILE_RETRY";
        }
        else {
            throw new IOException("Initiate resumable upload session fail. Response code: "+connection.getResponseCode());
        }
    }

    /**
     * Returns the upload status string. A saved session is reused only when its key equals the
     * current folderId/fileName; otherwise, or when nothing is saved, a new session is created,
     * which overwrites the saved one.
     */
    private String resumeOrCreateUpload(String filePath, Context context, String folderId, String fileName, GoogleAccountCredential accountCredential) throws Exception {
        File file = new File(filePath);
        if (DebugFlags.DEBUG) {
            Log.d("GDriveServiceHelper", "File length: " + file.length());
        }
        String sessionUri = AppSettings.getInstance(context).getUploadSessionUri();
        if (DebugFlags.DEBUG) {
            Log.d("GDriveServiceHelper", "Old session URI: " + sessionUri);
        }
        if (sessionUri != null) {
            String sessionData = AppSettings.getInstance(context).getUploadSessionData();
            if (DebugFlags.DEBUG) {
                Log.d("GDriveServiceHelper", "Old session data: " + sessionData);
            }
            String newSessionData =  folderId + "/" +fileName;
            if (DebugFlags.DEBUG) {
                Log.d("GDriveServiceHelper", "New session data: " + newSessionData);
            }
            if (newSessionData.equals(sessionData)) {
                // Find Last uploaded byte.
                URL url = new URL(sessionUri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Content-Length", "0");
                connection.setRequestProperty("Content-Range", "bytes */" + file.length());
                connection.connect();

                if (DebugFlags.DEBUG) {
                    Log.d("GDriveServiceHelper", "Resume upload - response code: " + connection.getResponseCode());
                }
                // 200 or 201 means the server already holds the whole file, so the saved session
                // is cleared and no data is sent.
                if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201) {
                    AppSettings.getInstance(context).setUploadSessionUri(null);
                    AppSettings.getInstance(context).setUploadSessionData( null);
                    return "CREATE_FILE_SUCCESS";
                }
                else if (connection.getResponseCode() == 308) {
                    String range = connection.getHeaderField("range");
                    if(DebugFlags.DEBUG) {
                        Log.d("GDriveServiceHelper", "Resume upload - range: " + range);
                    }
                    // The Range header ends in the last byte received: "bytes=0-524287" resumes at
                    // 524288. No Range header means no byte was stored yet, so it starts at 0.
                    int chunkStart = range == null ? 0 : Integer.parseInt(range.substring(range.lastIndexOf("-")+1)) + 1;
                    if(DebugFlags.DEBUG) {
                        Log.d("GDriveServiceHelper", "Resume upload - chunkStart: " + chunkStart);
                    }
                    // Resume upload.
                    return uploadChunks( context, sessionUri, chunkStart, file);
                }
                else if (connection.getResponseCode() == 404) {
                    // Create a new Session.
                    return createResumableSession( context,  fileName,  folderId, accountCredential, file);
                }
                else if (isRetryableResponseCode(connection.getResponseCode())) {
                    return "CREATE_FILE_RETRY";
                }
                else {
                    throw new IOException("Resume upload fail. Response code: "+connection.getResponseCode());
                }
            }
            else {
                // Create a new Session.
                return createResumableSession( context,  fileName,  folderId, accountCredential, file);
            }
        }
        else {
            // Create session.
            return createResumableSession( context,  fileName,  folderId, accountCredential, file);
        }
    }

    /**
     * Creates a Drive folder and returns its id; the call blocks, so it is run only through
     * createFolderAsync on the executor.
     */
    private String createFolder(String folderName, String parentFolderId) throws Exception {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);

        if (parentFolderId != null) {
            List<String> parents = Collections.singletonList(parentFolderId);
            metadata.setParents(parents);
        }

        // Only the id is requested. A null parentFolderId creates the folder in the Drive root.
        com.google.api.services.drive.model.File googleFile = drive.files().create(metadata).setFields("id").execute();

        if (googleFile == null) {
            throw new IOException("Null result when requesting folder creation.");
        }

        return googleFile.getId();
    }

    /**
     * Searches non-trashed folders with the given name, limited to one parent when parentFolderId
     * is non-null, following nextPageToken across pages. Returns the id of a folder whose name
     * matches ignoring case, or null when none is found. Any Throwable is rethrown as an
     * IOException carrying its message.
     */
    private String findFolderId(String folderName, String parentFolderId) throws Exception {
        if (DebugFlags.DEBUG) {
            Log.d("GDriveServiceHelper", "findFolderId - folderName: "+folderName+"; parentId: "+parentFolderId);
        }
        String query = "mimeType='application/vnd.google-apps.folder' and name='"+escapeQuery(folderName)+"' and trashed = false";
        if (parentFolderId != null) {
            query = query + " and '" + escapeQuery(parentFolderId) + "' in parents";
        }
        if (DebugFlags.DEBUG) {
            Log.d("GDriveServiceHelper", "findFolderId - query: "+query);
        }
        String pageToken = null;
        String retrievedFolderId = null;
        try {
            do {
                FileList result = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                for (com.google.api.services.drive.model.File file : result.getFiles()) {
                    if (DebugFlags.DEBUG) {
                        Log.d("GDriveServiceHelper", "Found folder: " + file.getName() + " (" + file.getId() + ")");
                    }
                    // Names returned by the query are checked again with equalsIgnoreCase before
                    // their id is accepted.
                    if (file.getName() != null && file.getName().equalsIgnoreCase(folderName)) {
                        retrievedFolderId = file.getId();
                        break;
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        }
        catch (Throwable t) {
            throw new IOException("findFolderId error: " + t.getMessage());
        }

        return retrievedFolderId;
    }

    /**
     * Sends the file in chunks of up to 0x80000 bytes (524288), one PUT each, starting at
     * chunkStart. Each 308 reply sets the next start from the server's Range header, and the loop
     * ends only by returning a status or throwing.
     */
    private String uploadChunks(Context context, String sessionUri, int chunkStart, File file) throws IOException {
        while(true) {
            URL url = new URL(sessionUri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "audio/mp3");
            long chunkSize = 0x80000;
            long fileLength = file.length();
            if (fileLength == 0) {
                throw new IOException("Upload file fail. file.length() returned 0");
            }
            // The last chunk is trimmed to the bytes that remain: for a 1200000-byte file starting
            // at 1048576, chunkSize becomes 151424 and Content-Range is "bytes
            // 1048576-1199999/1200000".
            if ((chunkStart + chunkSize) > fileLength) {
                chunkSize = ((int)fileLength) - chunkStart;
            }
            connection.setRequestProperty("Content-Length", String.format(Locale.ENGLISH,"%d", chunkSize));
            String contentRangeValue = "bytes " + chunkStart + '-' + ((chunkStart + chunkSize) - 1) + '/' + fileLength;
            if (DebugFlags.DEBUG) {
                Log.d("GDriveServiceHelper", "contentRangeValue: " + contentRangeValue);
            }
            connection.setRequestProperty("Content-Range", contentRangeValue);
            byte [] bufferChunk = new byte[(int)chunkSize];
            FileInputStream fileInputStream = new FileInputStream(file);
            // Each pass opens a new stream and moves its channel to chunkStart, so the read begins
            // at the chunk's own offset.
            fileInputStream.getChannel().position(chunkStart);
            int size = fileInputStream.read(bufferChunk, 0, (int)chunkSize);
            if (size == -1) {
                throw new IOException("Upload file fail. FileInputStream.read() returned -1");
            }
            fileInputStream.close();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bufferChunk);
            outputStream.close();
            connection.connect();
            if(DebugFlags.DEBUG) {
                Log.d("GDriveServiceHelper", "Upload - response code: " + connection.getResponseCode());
            }
            // 308 means the upload is incomplete. The next start follows the last byte the server
            // reports, which may be less than what was just sent.
            if (connection.getResponseCode() == 308) {
                String range = connection.getHeaderField("range");
                if(DebugFlags.DEBUG) {
                    Log.d("GDriveServiceHelper", "Upload - range: " + range);
                }
                chunkStart = range == null ? 0 : Integer.parseInt(range.substring(range.lastIndexOf("-")+1)) + 1;
                if(DebugFlags.DEBUG) {
                    Log.d("GDriveServiceHelper", "Upload - chunkStart: " + chunkStart);
                }
            }
            else if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201) {
                AppSettings.getInstance(context).setUploadSessionUri(null);
                AppSettings.getInstance(context).setUploadSessionData( null);
                return "CREATE_FILE_SUCCESS";
            }
            else if (connection.getResponseCode() == 404) {
                AppSettings.getInstance(context).setUploadSessionUri(null);
                AppSettings.getInstance(context).setUploadSessionData( null);
                return "CREATE_FILE_RETRY";
            }
            else if (isRetryableResponseCode(connection.getResponseCode())) {
                return "CREATE_FILE_RETRY";
            }
            else {
                throw new IOException("Upload file fail. Response code: "+connection.getResponseCode());
            }
        }
    }

    /**
     * Server and gateway errors (500, 502, 503, 504) and 403 make callers return
     * "CREATE_FILE_RETRY" instead of throwing.
     */
    private boolean isRetryableResponseCode (int responseCode) {
        if (responseCode == 500 || responseCode == 502 || responseCode == 503 || responseCode == 504 || responseCode == 403) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The Task completes with "CREATE_FILE_SUCCESS" or "CREATE_FILE_RETRY", and fails with any
     * exception thrown along the way.
     */
    Task<String> uploadFileAsync(Context context, String fileName, String filePath, String folderId, GoogleAccountCredential accountCredential) {

        return Tasks.call(executor, () -> resumeOrCreateUpload(filePath, context, folderId, fileName, accountCredential));
    }

    Task<String> createFolderAsync(String folderName, String parentFolderId) {
        return Tasks.call(executor, () -> createFolder(folderName, parentFolderId));
    }

    /**
     * The Task's result is null when no matching folder exists, so callers can then use
     * createFolderAsync.
     */
    Task<String> findFolderIdAsync(String folderName, String parentFolderId) {
        return Tasks.call(executor, () -> findFolderId(folderName, parentFolderId));
    }
}
