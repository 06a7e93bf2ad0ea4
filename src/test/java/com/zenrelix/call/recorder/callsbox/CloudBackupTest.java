/*
 * These are Robolectric end-to-end tests of cloud backup against local Drive and Dropbox test
 * servers whose base URLs are handed over through system properties. setUp clears process-wide
 * state, including the static clients, the running flags and WorkManager, and puts the device on
 * mobile data. Tests drive the real screens by clicking views, seed the upload queues directly as
 * tape QueueFiles, and run the services and WorkManager jobs by hand. await polls while pumping
 * the main looper, because uploads finish on background threads. Assertions compare the bytes the
 * servers hold with the local files and read sync state from CallDataManager.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.squareup.tape.QueueFile;

import cloudserver.DriveServer;
import cloudserver.DropboxServer;
import cloudserver.SignInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Cloud backup to the Drive and Dropbox stand-in servers (stubs/cloudserver). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudBackupTest.GoogleTokenStandIn.class)
public class CloudBackupTest {

    /** Google's account-token service (Play services): hands out the stand-in server's token. */
    @Implements(GoogleAuthUtil.class)
    public static class GoogleTokenStandIn {
        /**
         * Replaces the account-token lookup. It returns the same token that setUp gives
         * DriveServer, so Drive requests authorize without a real account.
         */
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "drive-token";
        }
    }

    private Application app;
    private DriveServer drive;
    private DropboxServer dropbox;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        drive = new DriveServer("drive-token");
        dropbox = new DropboxServer("dropbox-token");
        System.setProperty("callsbox.drive.url", drive.url());
        System.setProperty("callsbox.dropbox.url", dropbox.url());
        // Process-wide clients of earlier tests know other server ports.
        for (Field client : new Field[] {GoogleDriveHelper.class.getDeclaredField("instance"),
                ApiClientHolder.class.getDeclaredField("client"), CloudClientHolder.class.getDeclaredField("client")}) {
            client.setAccessible(true);
            client.set(null, null);
        }
        // Cleared so a flag left set by an earlier test cannot block a service from starting or a
        // running check from passing.
        GoogleDriveHelper.uploadRunning = false;
        DropboxService.alreadyRunning = false;
        // WorkManager gets its own single-thread executor and is installed as the delegate that
        // WorkManager.getInstance returns. Work therefore runs on a real background thread, which
        // is why awaitWork polls.
        Configuration work = new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        // Every test starts on mobile data; the Wi-Fi-only test depends on this.
        network(false);
    }

    @After
    public void tearDown() {
        // Cleared so the next setUp installs a fresh WorkManager.
        WorkManagerImpl.setDelegate(null);
        drive.stop();
        dropbox.stop();
        System.clearProperty("callsbox.drive.url");
        System.clearProperty("callsbox.dropbox.url");
        // Both sign-ins are undone so linked accounts do not carry over to the next test.
        SignInStandIn.googleSignOut(app);
        SignInStandIn.dropboxAuth(null);
    }

    @Test
    public void driveSettingsFromTheDrawerLinkAndTheQueuedRecordingArrives() throws Exception {
        ActivityController<CallRecorder> main = mainScreen();
        // Taken before the screen opens; the last assertion checks that visiting and leaving the
        // screen leaves no extra purchase receiver registered.
        int receivers = purchaseReceivers();
        GoogleDriveSettingsFragment screen = open(main.get(), R.id.button_googledrive, GoogleDriveSettingsFragment.class);
        screen.getView().findViewById(R.id.btn_link).performClick();
        // The link button starts the sign-in activity for a result; the next line answers it with
        // a signed-in account.
        Intent signIn = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(signIn, Activity.RESULT_OK, SignInStandIn.googleSignIn(app, "me@example.com"));
        idle();
        assertTrue(AppSettings.getInstance(app).isGdriveLinked());
        assertEquals(AppConstants.CLOUD_GDRIVE, AppSettings.getInstance(app).getCloudService());
        screen.getView().findViewById(R.id.auto_sync_check).performClick();
        // 1014 is the id of the hourly cloud job, which the auto-sync switch schedules.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1014));
        screen.getView().findViewById(R.id.wifi_only_check_gdrive).performClick();
        assertTrue(AppSettings.getInstance(app).isWifiOnlyUpload());
        // Switched back off, because the device is on mobile data and a Wi-Fi-only setting would
        // hold the upload below.
        screen.getView().findViewById(R.id.wifi_only_check_gdrive).performClick();
        screen.getView().findViewById(R.id.gdrive_sync_favorites).performClick();
        assertEquals(AppConstants.GDRIVE_OPTION_FAVORITES, prefs().getInt("PREF_GDRIVE_OPTION_TYPE", 0));
        // Restored to the earlier sync option before the upload, as the default provider is just
        // below.
        screen.getView().findViewById(R.id.gdrive_sync_favorites).performClick();
        screen.getView().findViewById(R.id.btn_default_provider).performClick();
        assertEquals(AppConstants.CLOUD_DROPBOX, AppSettings.getInstance(app).getCloudService());
        screen.getView().findViewById(R.id.btn_default_provider).performClick();

        File file = recording("+123", 600000);  // two chunks of the resumable upload
        new RecordingFileManager(app).autoSyncFile(file);
        awaitWork();
        // Drive paths on the test server are folder names joined with the file name, here
        // mycallbox/allcalls/<name>.
        assertArrayEquals(Files.readAllBytes(file.toPath()), drive.files().get("mycallbox/allcalls/" + file.getName()));
        assertEquals(RecordingFileManager.STATE_UPLOADED, syncStatus(file));
        // The sync broadcast reloaded the list: the row shows the uploaded mark.
        await(() -> cloudMark(main.get()) == R.drawable.ic_cloud);

        screen.getView().findViewById(R.id.btn_unlink).performClick();
        idle();
        assertFalse(AppSettings.getInstance(app).isGdriveLinked());
        // Unlinking also cancels the hourly job.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1014));
        screen.getView().findViewById(R.id.ll_title).performClick();  // back to the list
        idle();
        assertEquals(receivers, purchaseReceivers());
    }

    @Test
    public void olderDriveScreenKeepsTheChosenOptionsWhenUnlinked() {
        // Marked linked before the screen is added, so the test starts from a linked account.
        AppSettings.getInstance(app).setGdriveLinked(true);
        ActivityController<CallRecorder> main = mainScreen();
        GoogleDriveFragment screen = new GoogleDriveFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_holder, screen).commitNow();
        screen.getView().findViewById(R.id.auto_sync_check).performClick();
        screen.getView().findViewById(R.id.gdrive_sync_favorites).performClick();
        screen.getView().findViewById(R.id.btn_unlink).performClick();
        // Unlinking on this screen leaves the auto-sync flag and the favorites option in
        // preferences.
        assertTrue(prefs().getBoolean("PREF_GDRIVE_AUTO_SYNC", false));
        assertEquals(AppConstants.GDRIVE_OPTION_FAVORITES, prefs().getInt("PREF_GDRIVE_OPTION_TYPE", 0));
    }

    @Test
    public void driveWithoutAccountUnlinksAndNotifies() throws Exception {
        // No Google sign-in exists, because tearDown signed out, so the service finds no account
        // while the app still says linked.
        AppSettings.getInstance(app).setGdriveLinked(true);
        runDriveService();
        assertFalse(AppSettings.getInstance(app).isGdriveLinked());
        // 8 is the notification id the Drive service uses for this message.
        assertEquals(app.getString(R.string.gdrive_not_linked), notificationText(8));
    }

    @Test
    public void driveQueueSendsEveryFileAndDropsTheHeadAfterThreeFailedTries() throws Exception {
        SignInStandIn.googleSignIn(app, "me@example.com");
        File deleted = recording("+1", 10);
        File first = recording("+2", 1000);
        File second = recording("+3", 2000);
        queue("queue-file-gdrive", deleted, first, second);
        // The queue still names the file after it is deleted, so the head entry fails on every
        // run.
        deleted.delete();
        // Three failed runs leave all three entries queued and send nothing; the file that cannot
        // be read blocks the two behind it.
        for (int run = 0; run < 3; run++) {
            runDriveService();
        }
        assertEquals(3, new QueueFile(new File(app.getFilesDir(), "queue-file-gdrive")).size());
        assertTrue(drive.files().isEmpty());
        // The fourth try drops the head and uploads the two remaining files, so the queue goes
        // from 3 entries to 0 and the server ends with 2 files.
        runDriveService();
        assertEquals(0, new QueueFile(new File(app.getFilesDir(), "queue-file-gdrive")).size());
        assertEquals(RecordingFileManager.STATE_PENDING, syncStatus(deleted));
        assertEquals(2, drive.files().size());
        assertArrayEquals(Files.readAllBytes(second.toPath()), drive.files().get("mycallbox/allcalls/" + second.getName()));
    }

    @Test
    public void driveMakesMissingSubfoldersAndRestartsASessionThatHoldsNoBytes() throws Exception {
        SignInStandIn.googleSignIn(app, "me@example.com");
        // mycallbox without its subfolders, e.g. after they were deleted on Drive.
        drivePost("drive/v3/files", "{\"name\": \"mycallbox\", \"mimeType\": \"application/vnd.google-apps.folder\"}", 0);
        File first = recording("+1", 1000);
        queue("queue-file-gdrive", first);
        runDriveService();
        assertTrue(drive.folders().containsAll(List.of("mycallbox/allcalls", "mycallbox/favorites")));
        assertTrue(drive.files().containsKey("mycallbox/allcalls/" + first.getName()));

        // A session saved by a run that stopped before the server stored any byte.
        File second = recording("+2", 2000);
        // The id of the allcalls folder, saved by the run above.
        String folder = prefs().getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
        // Opens a resumable session and stores its URI and folder/name data as a run that stopped
        // before sending any bytes would. The service must still upload the whole file.
        AppSettings.getInstance(app).setUploadSessionUri(drivePost("upload/drive/v3/files?uploadType=resumable",
                "{\"name\": \"" + second.getName() + "\", \"parents\": [\"" + folder + "\"]}", second.length()));
        AppSettings.getInstance(app).setUploadSessionData(folder + "/" + second.getName());
        queue("queue-file-gdrive", second);
        runDriveService();
        assertArrayEquals(Files.readAllBytes(second.toPath()), drive.files().get("mycallbox/allcalls/" + second.getName()));
    }

    @Test
    public void dropboxSettingsLinkUploadThenMoveAndDeleteOnTheServer() throws Exception {
        ActivityController<CallRecorder> main = mainScreen();
        DropboxSettingsFragment screen = open(main.get(), R.id.button_dropbox, DropboxSettingsFragment.class);
        screen.getView().findViewById(R.id.btn_link).performClick();
        // The token the sign-in flow will return; the pause and resume on the next line make the
        // screen pick it up, as after a return from the browser.
        SignInStandIn.dropboxAuth("dropbox-token");
        main.pause().resume();  // back from Dropbox's page
        assertTrue(AppSettings.getInstance(app).isDropboxLinked());
        assertEquals(AppConstants.CLOUD_DROPBOX, AppSettings.getInstance(app).getCloudService());
        screen.getView().findViewById(R.id.auto_sync_check).performClick();

        File file = recording("+123", 5000);
        File other = recording("+456", 3000);
        RecordingFileManager files = new RecordingFileManager(app);
        files.autoSyncFile(file);
        files.autoSyncFile(other);
        // Queuing marks the job as started without running it; the next line runs it once, and
        // that single run sends both files.
        assertTrue(DropboxService.alreadyRunning);
        runDropbox();
        assertArrayEquals(Files.readAllBytes(file.toPath()), dropbox.files().get("/allcalls/" + file.getName()));
        assertArrayEquals(Files.readAllBytes(other.toPath()), dropbox.files().get("/allcalls/" + other.getName()));
        assertEquals(RecordingFileManager.STATE_UPLOADED, syncStatus(file));
        // No file descriptor for either uploaded recording stays open in the test process.
        assertFalse(openHere(file) || openHere(other));

        File moved = new File(AppSettings.getInstance(app).getScopedFavoritesFolder(), file.getName());
        assertTrue(file.renameTo(moved));
        // The recording store is told the new path first, then handleRecordingMove moves the
        // server copy from /allcalls to /favorites.
        CallDataManager.getInstance().updatePath(app, file.getAbsolutePath(), moved.getAbsolutePath(), false, null);
        files.handleRecordingMove(file, moved, 0, false);
        await(() -> dropbox.files().containsKey("/favorites/" + moved.getName()));
        assertFalse(dropbox.files().containsKey("/allcalls/" + file.getName()));
        // Two delete paths, and each one also removes the server copy.
        files.deleteFile(moved);  // from the player or the long-press menu
        new FileRenamer(app).deleteFile(other);  // from the recording's menu
        await(() -> dropbox.files().isEmpty());

        screen.getView().findViewById(R.id.btn_unlink).performClick();
        assertFalse(AppSettings.getInstance(app).isDropboxLinked());
        // Unlinking sets the stored token to an empty string.
        assertEquals("", AppSettings.getInstance(app).getDropboxToken());
    }

    @Test
    public void dropboxInvalidTokenUnlinksAndNotifies() throws Exception {
        AppSettings.getInstance(app).setDropboxLinked(true);
        // The test server accepts only dropbox-token, so every request with this token is
        // rejected.
        AppSettings.getInstance(app).setDropboxToken("revoked-token");
        File file = recording("+1", 10);
        queue("queue-file", file);
        DropboxService.startIfNotRunning(app);
        runDropbox();
        assertFalse(AppSettings.getInstance(app).isDropboxLinked());
        // 4 is the notification id the Dropbox job uses for this message.
        assertEquals(app.getString(R.string.not_linked), notificationText(4));
        assertTrue(dropbox.files().isEmpty());
    }

    @Test
    public void wifiOnlyHoldsUploadsOnMobileDataUntilWifiConnects() throws Exception {
        linkBoth();
        AppSettings.getInstance(app).setGdriveWifiOnly(true);
        AppSettings.getInstance(app).setDropboxWifiOnly(true);
        File forDrive = recording("+1", 100);
        File forDropbox = recording("+2", 200);
        new RecordingFileManager(app).queueGoogleDriveUpload(forDrive, false);
        new RecordingFileManager(app).uploadToDropbox(forDropbox, "/allcalls", false);
        // With Wi-Fi only set and the device on mobile data, neither upload starts.
        assertFalse(GoogleDriveHelper.uploadRunning);
        assertFalse(DropboxService.alreadyRunning);

        // The active network becomes Wi-Fi, and then the network-state broadcast with a connected
        // Wi-Fi NetworkInfo tells the app's receiver about it.
        network(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        idle();
        assertTrue(DropboxService.alreadyRunning);
        // Dropbox runs as a job started by hand, while Drive runs through WorkManager, hence
        // awaitWork.
        runDropbox();
        awaitWork();
        assertTrue(drive.files().containsKey("mycallbox/allcalls/" + forDrive.getName()));
        assertTrue(dropbox.files().containsKey("/allcalls/" + forDropbox.getName()));
    }

    @Test
    public void hourlyJobStartsTheUploadsOfLinkedServicesWithAutoSync() throws Exception {
        linkBoth();
        File forDrive = recording("+1", 100);
        File forDropbox = recording("+2", 200);
        queue("queue-file-gdrive", forDrive);
        queue("queue-file", forDropbox);
        CloudStartJobUtil.updateJob(app, true);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1014);
        // 60 × 60000 ms is 3,600,000 ms, so the job repeats every hour and needs an unmetered
        // network.
        assertEquals(60 * 60000, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        CloudStartJobService service = Robolectric.buildService(CloudStartJobService.class).create().get();
        // true means the job keeps working in the background; the next line waits until the
        // service reports it finished.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        assertTrue(DropboxService.alreadyRunning);
        runDropbox();
        awaitWork();
        assertTrue(drive.files().containsKey("mycallbox/allcalls/" + forDrive.getName()));
        assertTrue(dropbox.files().containsKey("/allcalls/" + forDropbox.getName()));
    }

    private void linkBoth() {
        SignInStandIn.googleSignIn(app, "me@example.com");
        AppSettings.getInstance(app).setGdriveLinked(true);
        AppSettings.getInstance(app).setDropboxLinked(true);
        AppSettings.getInstance(app).setDropboxToken("dropbox-token");
        prefs().edit().putBoolean("PREF_GDRIVE_AUTO_SYNC", true).putBoolean("PREF_DROPBOX_AUTO_SYNC", true).commit();
    }

    /**
     * First run is marked done and permissions are granted before setup, so the activity is
     * created and resumed with them already held.
     */
    private ActivityController<CallRecorder> mainScreen() {
        AppSettings.getInstance(app).setFirstRun(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(CallRecorder.class).setup();
    }

    /**
     * Clicks a drawer button, runs the posted fragment transaction, and returns the fragment now
     * in main_holder. The cast fails if another screen is shown.
     */
    private <T extends Fragment> T open(CallRecorder main, int drawerButton, Class<T> screen) {
        main.findViewById(drawerButton).performClick();
        idle();
        return screen.cast(main.getSupportFragmentManager().findFragmentById(R.id.main_holder));
    }

    /** The cloud mark of the file's row in the recordings list. */
    private int cloudMark(CallRecorder main) {
        RecyclerView list = main.findViewById(R.id.pager).findViewById(R.id.play_file_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView cloud = list.getChildAt(i).findViewById(R.id.cloud);
            if (cloud != null) return shadowOf(cloud.getDrawable()).getCreatedFromResId();
        }
        return 0;
    }

    /** A finished recording in the app's folder, with its row. */
    private File recording(String phone, int size) throws Exception {
        // The nanoTime suffix gives each call its own file name.
        File file = new RecordingFileManager(app).createOutputFile(phone + System.nanoTime());
        byte[] bytes = new byte[size];
        // The pattern depends on the index and the size, so a lost, added or reordered byte shows
        // in the byte comparisons. For size 10 it begins 10, 41, 72.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + size);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A request to the Drive server as the app sends it; returns the Location header. */
    private String drivePost(String path, String metadata, long uploadLength) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(drive.url() + path).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer drive-token");
        // Declares the total size of a resumable upload; 0 for the folder request.
        post.setRequestProperty("X-Upload-Content-Length", String.valueOf(uploadLength));
        post.getOutputStream().write(metadata.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        // For a resumable request this is the session URI that later bytes are sent to.
        return post.getHeaderField("Location");
    }

    /** Whether this process still holds the file open (Linux). */
    private boolean openHere(File file) throws IOException {
        // Each entry in /proc/self/fd is a symlink to an open file, compared here with the file's
        // canonical path.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath())) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    /** How many receivers listen for the purchase broadcast. */
    @SuppressWarnings("unchecked")
    private int purchaseReceivers() throws Exception {
        // mActions maps each action to its receiver records; an action with no list means 0
        // receivers.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get(AppConstants.purchaseIntent);
        return records == null ? 0 : records.size();
    }

    private void queue(String name, File... files) throws Exception {
        QueueFile queue = new QueueFile(new File(app.getFilesDir(), name));
        // Appends each absolute path in the platform charset. close() is needed so the services
        // that open the same file see the entries.
        for (File file : files) queue.add(file.getAbsolutePath().getBytes());
        queue.close();
    }

    /** The API < 31 launcher's service, run as the system starts it; returns when it stops itself. */
    private void runDriveService() throws Exception {
        // Creates and starts the service with start id 1, then waits until it stops itself.
        GoogleDriveService service = Robolectric.buildService(GoogleDriveService.class).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Runs the enqueued DropboxService job as JobScheduler would. */
    private void runDropbox() {
        // onHandleWork runs on this thread, so the upload is done when it returns. idle then
        // delivers anything it posted to the main thread.
        Robolectric.buildService(DropboxService.class).create().get().onHandleWork(new Intent());
        idle();
    }

    private void awaitWork() throws Exception {
        await(() -> {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(GoogleDriveWorker.class.getName()).get();
            // Looks only at the latest GoogleDriveWorker run, and any finished state, including
            // failed, ends the wait.
            return !work.isEmpty() && work.get(work.size() - 1).getState().isFinished();
        });
    }

    private void await(Callable<Boolean> done) throws Exception {
        // At most 300 tries 100 ms apart, about 30 s, running the main looper each time so posted
        // callbacks can make the condition true.
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(done.call());
        // Delivers whatever was posted to the main thread as the condition became true.
        idle();
    }

    /** Mobile data, or Wi-Fi. */
    private void network(boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Replaces the capabilities of the active network with a validated internet connection
        // over Wi-Fi or over cellular.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private int syncStatus(File file) {
        // Reads the sync state that CallDataManager keeps for the recording at this path.
        return CallDataManager.getInstance().findRecording(file.getAbsolutePath(), file).syncStatus;
    }

    private String notificationText(int id) {
        // A notification that was never posted with this id makes n null, and the test fails here.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void idle() {
        // Runs every task queued on the main looper, including posts and fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
