/*
 * Main screen of a call-recording app: a tabbed pager of recording lists and a contacts list, a
 * left drawer of settings buttons, a sliding-up player panel with a floating action menu, and a
 * pager of week graphs. Startup runs in onCreate, which binds views, registers a sync-status
 * receiver and calls checkPermissionsAndStart; once all permissions are granted,
 * initAfterPermissions sets consent flags, prepares storage folders, attaches the recordings pager
 * and starts cloud sync on a background thread. Static fields such as currentTab, isPanelOpen and
 * isLongpressMenuOpen hold UI state that other classes can read, and getInstance returns the
 * activity stored by the latest onCreate. Status callbacks arrive through onRecordingStatus and
 * mostly end in refreshFromService, which reloads both recording tabs. onBackPressed closes open
 * layers one at a time in a fixed order before leaving the screen.
 */
package com.zenrelix.call.recorder.callsbox;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calldorado.Calldorado;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fb.up;
import com.karumi.dexter.Dexter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import me.leolin.shortcutbadger.ShortcutBadger;
import u12b.ueduec.wi;

/**
 * The activity implements each listener interface itself, so drawer, permission, PIN setup,
 * long-press menu, pager, recording-status, list-loader and graph-point callbacks all arrive on
 * this one object and share its fields.
 */
public class CallRecorder extends AppCompatActivity implements

        DrawerLayout.DrawerListener,
        PermissionCallback,
        PinSetupFragment.PinSetupHost,
        LongPressMenuFragment.OnCompleteListener,
        ViewPager.OnPageChangeListener,
        RecordingStateListener,
        RecordingLoaderFragment.LoadListener,
        Graphview.PointClickListener

{

    /**
     * Static so other classes can reach the panel. Its height is 0 while no recording is open and
     * panelHeightDp, converted to pixels, while showPlayerPanel has one open.
     */
    public static SlidingUpPanelLayout slidingPanel;

    /**
     * Length in milliseconds of the pulse animation played on the big record button whenever it is
     * toggled.
     */
    private static int pulseDurationMs = 250;
    public static int fullHeightDp = 160;
    /**
     * panelHeightDp is the panel height that showPlayerPanel sets. peekHeightDp is the FAB menu's
     * bottom margin when the panel's slide offset is 0, and applySlideOffset moves it toward
     * expandedMarginDp as the panel opens.
     */
    public static int panelHeightDp = 104;
    public static int peekHeightDp = 58;

    // fab margin when panel is fully expanded up
    public static int expandedMarginDp = 8;
    /**
     * Request code for ExitDialogActivity; onActivityResult finishes this activity only when that
     * dialog returns RESULT_OK.
     */
    private static int exitDialogRequest = 770;

    /**
     * Created on the first call to getDisplayOptions and then shared by every caller, because the
     * field is static.
     */
    private static DisplayImageOptions displayOptions;

    /**
     * Built once by getImageLoader and reused across activity instances; the context passed on the
     * first call is the one the config keeps.
     */
    private static ImageLoaderConfiguration imageLoaderConfig;
    /**
     * Index of the selected pager page. onStart resets it to 0 and onPageSelected updates it. Code
     * here treats 0 and 1 as recording lists and 2 as the contacts list.
     */
    public static int currentTab;
    /**
     * Request codes for the note screen and the long-press flow; onActivityResult handles both by
     * closing the long-press menu and refreshing on RESULT_OK.
     */
    public static int noteRequest = 771;
    public static int longpressRequest = 772;
    /**
     * Set in onCreate and returned by getInstance, so it points at the most recently created
     * activity.
     */
    private static CallRecorder instance;
    /**
     * Starts true and is set false by onLoadComplete once a tab has finished loading its data.
     */
    public static boolean isLoading = true;
    /**
     * Set when onLongpressItemClicked adds the menu fragment. closeLongpressMenu clears it only
     * when it actually pops that fragment, and several paths (back, search, page change) check it
     * before closing.
     */
    public static boolean isLongpressMenuOpen = false;
    /**
     * True between showPlayerPanel and closePlayerPanel; while set, the search, drawer and
     * select-all toolbar buttons do nothing.
     */
    public static boolean isPanelOpen = false;
    /**
     * Set true both when the long-press menu opens and when closeLongpressMenu runs.
     */
    public static boolean isMenuBusy = false;
    Button homeButton;
    Button settingsButton;
    Button shakeSettingsButton;
    Button pinCodeButton;
    Button notificationSettingsButton;
    Button memorySettingsButton;
    Button dropboxButton;
    Button onedriveButton;
    Button gmailButton;
    Button googleDriveButton;
    Button rateButton;
    Button upgradeButton;
    Button premiumButton;
    Button callerIdButton;
    Button shareButton;
    Button adSettingsButton;
    ImageButton recordButton;
    LinearLayout recSidebarButton;
    LinearLayout shakeSidebarButton;
    ImageView recDot;
    ImageView shakeDot;
    TextView recStatusText;
    TextView shakeStatusText;
    RecordingsPagerAdapter2 pagerAdapter;
    RecordPagerAdapter graphAdapter;
    ViewPager pager;
    ViewPager graphPager;
    CallPlayerFragment playerFragment;
    FrameLayout fabMenuBackground;
    FloatingActionsMenu floatingMenu;
    /**
     * The recording last opened in the player panel. The delete, favorites, note and share buttons
     * all act on it, and moveRecordingToFolder rewrites its paths.
     */
    RecordingInfo currentRecording;
    /**
     * Folder string passed to showPlayerPanel; the share button builds the file path from it and
     * the file name instead of using fullPath.
     */
    String currentFolder;
    ImageView speakerImage;
    SmartTabLayout slidingTabs;
    /**
     * Same object as the recording opened in the panel; its isPlaying flag is cleared and the
     * field reset when another recording is opened or the panel closes.
     */
    private RecordingInfo pendingRecording;
    /**
     * Source file of the last favorites move. The copy leaves it in place, and closePlayerPanel
     * deletes it when hasMovedFile is set.
     */
    File movedFileSource;
    FloatingActionButton favoritesButton;
    FloatingActionButton speakerButton;
    /**
     * Separate handlers let each kind of delayed work be posted independently: sync receivers use
     * handlerMain, search refresh handlerSearch, ad loading handlerAds, the permission rationale
     * handlerUi, contacts and ad config handlerDelayed, and the upgrade reminder
     * handlerBackground.
     */
    private Handler handlerMain = new WeakHandler(this);
    private Handler handlerSearch = new WeakHandler(this);
    private Handler handlerAds = new WeakHandler(this);
    private Handler handlerUi = new WeakHandler(this);
    private Handler handlerDelayed = new WeakHandler(this);
    private Handler handlerBackground = new WeakHandler(this);
    /**
     * Mode values handed to onSearchModeChanged: closing the long-press menu passes the off value,
     * and returning home through showFragment(null) passes the on value.
     */
    private int searchModeOff = 0;
    private int searchModeOn = 1;
    /**
     * syncReceiver lives from onCreate to onDestroy. adReceiver is replaced on each ad load and
     * unregistered in onStop.
     */
    private SyncStatusReceiver syncReceiver = null;
    private SyncStatusReceiver adReceiver = null;
    private boolean resumed = false;
    Bundle savedState = null;
    BillingManager billingManager;
    LocalBroadcastManager localBroadcast = null;
    /**
     * Set when a Dexter request starts and cleared only when every permission is granted; onResume
     * returns early while it is set, so resume work waits for the permission result.
     */
    boolean permissionRequestPending = false;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    RelativeLayout mainToolbarHolder;
    ImageButton searchBackButton;
    ImageButton searchClearButton;
    EditText searchEdit;
    RecordingFileManager fileManager;
    FrameLayout overlayParent;

    private boolean fabMenuOpen = false;
    private long lastStopTime = 0;
    /**
     * 3 * 60 * 1000 = 180000 ms. onStart reloads ads only when more time than this has passed
     * since the last onStop.
     */
    private int adLoadIntervalMs = 3 * 60 * 1000;
    /**
     * Set after a successful favorites copy; closePlayerPanel reads it to delete movedFileSource
     * and then clears it.
     */
    boolean hasMovedFile = false;

    private final String logTag="CallRecorder";


    /**
     * Shared click handler for the drawer buttons. It toggles the drawer first, so a tap on an
     * open drawer closes it, then acts by view id; any exception is sent to CrashReporter so a
     * failing button does not crash the screen.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                toggleDrawer();

                switch (id) {
                    case R.id.button_shake_settings:
                        showFragment(new ShakeSettingsFragment());
                        break;
                    case R.id.button_notification_settings:
                        showFragment(new NotificationFragment());
                        break;
                    case R.id.button_upgrade:
                        drawerLayout.closeDrawers();
                        Intent upgradeIntent = new Intent(CallRecorder.this, UpgradeActivity.class);
                        startActivity(upgradeIntent);
                        break;
                    case R.id.button_home:
                        // Passing null makes showFragment pop the whole back stack and return to
                        // the main lists.
                        showFragment(null);
                        break;
                    case R.id.button_rate:
                        // Same preferences file that initAfterPermissions uses to store the
                        // first-launch time, so the rate dialog works from that record.
                        SharedPreferences pref_rater = getSharedPreferences("apprater_call_box", MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref_rater.edit();
                        AppRater.getInstance().showRateDialog(CallRecorder.this, edit);
                        break;
                    case R.id.button_settings:
                        showFragment(new RecordSettingsFragment());
                        break;
                    case R.id.button_pin_code_protection:
                        showFragment(new PinSetupFragment());
                        break;
                    case R.id.button_memory_settings:
                        showFragment(new MemorySettingsFragment());
                        break;
                    case R.id.button_caller_id:
                        Calldorado.createSettingsActivity(CallRecorder.this);
                        // Opening the caller-id settings resets its badge count to zero.
                        AppSettings.getInstance().setCallerIdBadgeCount(0);
                        break;
                    case R.id.button_dropbox:
                        showFragment(new DropboxSettingsFragment());
                        break;
                    case R.id.button_googledrive:
                        showFragment(new GoogleDriveSettingsFragment());
                        break;
                    case R.id.button_share:
                        shareApp();
                        break;
                    case R.id.button_ad_settings:
                        // Opens the Google Play services ad privacy screen. If no activity
                        // resolves the action, a chooser for the same intent is tried with
                        // NEW_TASK, and a failure there is reported instead of thrown.
                        Intent intent = new Intent("com.google.android.gms.settings.ADS_PRIVACY");
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex)
                        {

                            Intent promptIntent = Intent.createChooser(intent, "");
                            promptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(promptIntent);
                            } catch (Exception ex2)
                            {
                                CrashReporter.recordException(ex2);
                            }
                        }
                        break;
                    default:
                }
            }
            catch (Exception ex)
            {
                CrashReporter.recordException(ex);
            }
        }
    };

    /**
     * Both arguments are ignored: pages 0 and 1 are always refreshed the same way. An exception is
     * logged and swallowed, so if page 0 throws, page 1 is skipped for that call.
     */
    void refreshFromService(int type, int index) {
        try {
            RecordingListFragment fragment = pagerAdapter.getPageFragment(pager, 0);
            fragment.refreshFolders(true, false);
            fragment = pagerAdapter.getPageFragment(pager, 1);
            fragment.refreshFolders(true, false);
            Log.i("CallRecorder", "Refresh all from Service");
        } catch (Exception ve) {
            Log.e("CallRecorder", "RefreshFromService", ve);
        }
    }

    /**
     * Sets permissionRequestPending, then asks Dexter for five runtime permissions. On API 33 and
     * above, POST_NOTIFICATIONS is requested where older versions ask for WRITE_EXTERNAL_STORAGE.
     * If all are granted, the flag is cleared and initAfterPermissions runs. Otherwise a rationale
     * is shown for the first denied permission in Dexter's report, and the flag stays set. The
     * return value is always true.
     */
    private boolean requestPermissions() {
        permissionRequestPending = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        permissionRequestPending = false;
                        initAfterPermissions();
                    } else {
                        List<PermissionDeniedResponse> listResp = report.getDeniedPermissionResponses();
                        PermissionDeniedResponse resp = listResp.get(0);
                        showPermissionRationale(resp.getPermissionName());
                    }

                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continuing the request without a custom rationale lets the system dialog
                    // appear straight away when Android would otherwise want an explanation first.
                    token.continuePermissionRequest();
                }
            }).onSameThread().check();
        } else {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        permissionRequestPending = false;
                        initAfterPermissions();
                    } else {
                        List<PermissionDeniedResponse> listResp = report.getDeniedPermissionResponses();
                        PermissionDeniedResponse resp = listResp.get(0);
                        showPermissionRationale(resp.getPermissionName());
                    }

                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).onSameThread().check();
        }
        return true;
    }

    /**
     * Picks scoped folder paths from AppSettings on Android 10 and above and legacy paths below.
     * It then writes .nomedia markers, starts the one-time file migration on Android 10 itself,
     * makes sure the default and favorites folders exist, and on the first run only, accepts SDK
     * conditions and copies a bundled greeting recording into the default folder.
     */
    private void setupStorage() {

        String rootStorageLocation;
        String defaultStorageLocation;
        String favoritesStorageLocation;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootStorageLocation = AppSettings.getInstance(this).getScopedRootFolder();
            defaultStorageLocation = AppSettings.getInstance(this).getScopedDefaultFolder();
            favoritesStorageLocation = AppSettings.getInstance(this).getScopedFavoritesFolder();
        } else {
            rootStorageLocation = AppSettings.getInstance(this).getRootFolder();
            defaultStorageLocation = AppSettings.getInstance(this).getDefaultFolder();
            favoritesStorageLocation = AppSettings.getInstance(this).getFavoritesFolder();
        }

        if (rootStorageLocation!=null && defaultStorageLocation!=null && favoritesStorageLocation!=null) {
            // A .nomedia file in a folder tells Android's media scanner not to index that folder's
            // audio, so recordings stay out of music apps.
            String nomediaLocation = rootStorageLocation + "/.nomedia";
            String nomediaLocationA = defaultStorageLocation + "/.nomedia";
            String nomediaLocationB = favoritesStorageLocation + "/.nomedia";



            File nomediaFile = new File(nomediaLocation);
            File nomediaFileA = new File(nomediaLocationA);
            File nomediaFileB = new File(nomediaLocationB);

            // Only the root marker's existence is checked. All three markers are created together
            // when it is missing, and none is recreated while it exists.
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                    nomediaFileA.createNewFile();
                    nomediaFileB.createNewFile();
                } catch (IOException e) {

                    e.printStackTrace();
                }

            }
        } else {
            CrashReporter.recordException(new NullPointerException("rootStorageLocation or defaultStorageLocation or favoritesStorageLocation is null"));
        }

        // Runs only when SDK_INT equals Q (API 29) and migration is not yet recorded as done. The
        // progress dialog's tag, migration_progress_dialog, is how onRecordingStatus finds and
        // dismisses it on a sync status update. An IllegalStateException from showing it is
        // ignored.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !AppSettings.getInstance(this).isMigrationDone()) {
            FragmentManager fm =  getSupportFragmentManager();
            if (fm != null) {
                try {
                    ProgressDialogFragment.newInstance(0, R.string.progress_message, true)
                            .show(fm, "migration_progress_dialog");
                } catch (IllegalStateException ex) {
                } catch (Exception ex) {
                    Log.e(logTag, "ProgressFragmentDialog err", ex);
                    CrashReporter.recordException(ex);
                }
            }

            UpgradeMoveFilesService.startMigration(this);

        }

        // mkdirs also creates any missing parent folders. Its result is not checked, so a folder
        // that cannot be created fails later at file write time.
        if (defaultStorageLocation!=null && favoritesStorageLocation!=null) {
            File defaultFolder = new File(defaultStorageLocation);
            File favoritesFolder = new File(favoritesStorageLocation);

            if (!defaultFolder.exists()) {
                defaultFolder.mkdirs();

            }

            if (!favoritesFolder.exists()) {
                favoritesFolder.mkdirs();
            }
        }

        // Everything below runs only while the first-run flag is still set.
        if (!AppSettings.getInstance(this).isFirstRun()) {
            return;
        }

        // Marks the Calldorado EULA and privacy policy conditions as accepted before the SDK is
        // used further.
        HashMap<Calldorado.Condition, Boolean> states = new HashMap<>();
        states.put(Calldorado.Condition.EULA, Boolean.TRUE);
        states.put(Calldorado.Condition.PRIVACY_POLICY, Boolean.TRUE);
        Calldorado.acceptConditions(this, states);

        // Copy greeting file for first run
        ProgressBar progress = findViewById(R.id.firstprogress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        try {
            if (AppSettings.getInstance(this).isFirstRun()) {

                // The flag is cleared before the greeting copy, so a failed copy is not retried on
                // a later launch.
                AppSettings.getInstance(this).setFirstRun(false);
                if (defaultStorageLocation == null) {
                    return;
                }

                InputStream inputStream = getResources().openRawResource(R.raw.greeting);
                ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads the raw resource in 1024-byte chunks until read returns -1, collecting the
                // whole file in memory before writing it out.
                while ((len = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                    targetStream.write(buffer, 0, len);
                }
                inputStream.close();

                byte[] byteArray = targetStream.toByteArray();

                // Builds a name such as CALLBOX_Welcome--inc--<current millis>--102--0--.mp3,
                // matching the "--"-separated pattern that other recordings use, with "inc" as the
                // call type.
                String filename = "CALLBOX_Welcome--inc--";
                filename += System.currentTimeMillis();
                filename += "--102--0--.mp3";

                String location = defaultStorageLocation + "/" + filename;
                FileOutputStream fos = new FileOutputStream(location);
                fos.write(byteArray);
                fos.close();

                // register the greeting recording
                RecordingInfo info = new RecordingInfo();
                // Fixed metadata for the bundled clip: 33 seconds, shown as 0:33, with "Welcome"
                // in place of a phone number.
                info.duration = "33";
                info.durationString = "0:33";
                info.fileName = filename;
                info.selected = false;
                info.phone = "Welcome";
                info.type = "inc";
                info.format = "mp3";
                info.timestamp = Long.valueOf(System.currentTimeMillis()).toString();
                info.fullPath = location;

                // Registers the copied file in the recordings database so the list shows it
                // without a folder scan.
                CallDataManager.getInstance().insertRecording(this, info);
            }

        } catch (Exception ex) {
            Log.e(logTag, "ERROR Copying greeting file:", ex);
        } finally {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }

    }

    /**
     * If the launching intent has runinstantplayer set to true, builds a RecordingInfo from the
     * intent extras and opens it in the player panel with "allcalls" as the folder and no speaker
     * icon or list. The timestamp is the current time, not a value from the extras. Returns
     * whether the panel was opened.
     */
    private boolean handleInstantPlayerIntent() {
        Bundle extras = getIntent().getExtras();
        boolean executeInstant = false;
        if (extras != null)
        {
            executeInstant = extras.getBoolean("runinstantplayer");
        }

        if (executeInstant)
        {
            RecordingInfo info = new RecordingInfo();
            info.fileName = extras.getString("filename");
            info.fullPath = extras.getString("fullpath");
            info.phone = extras.getString("phone");
            info.name = extras.getString("user");
            info.userId = extras.getString("userid");
            info.duration = extras.getString("duration");
            info.type = extras.getString("ct");
            info.size = extras.getInt("size");
            info.format = extras.getString("format");
            info.timestamp = "" + System.currentTimeMillis();

            showPlayerPanel(info, "allcalls", null, null);
        }
        if (executeInstant) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M); below that, setup continues straight away.
     */
    private void checkPermissionsAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            initAfterPermissions();
        }
    }

    /**
     * Collapses the FAB menu and hides both dimming backgrounds, the activity's and the one inside
     * the player fragment.
     */
    private void hideOverlay() {
        floatingMenu.collapse();
        fabMenuBackground.setVisibility(View.GONE);
        if (playerFragment != null) {
            try {
                playerFragment.fabMenuBackground.setVisibility(View.GONE);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Deletes the open recording through a new RecordingFileManager, then closes the player panel
     * and reloads both recording tabs. Any exception, such as no recording being open, is printed
     * and ignored.
     */
    private void deleteCurrentRecording() {
        try {
            File file = new File(currentRecording.fullPath);
            fileManager = new RecordingFileManager(getApplicationContext());
            fileManager.deleteFile(file);
            closePlayerPanel();
            refreshFromService(0, 0);
        } catch (Exception eeex) {
            eeex.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels using the device's display metrics, for example 104 dp on a screen
     * with density 2.0 becomes 208.0 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Moves the open recording between the all-calls and favorites folders. A path containing
     * "callbox/allcalls" after its first character goes to favorites and gets the filled star
     * icon; any other path goes back to the default folder with the empty star. The file is
     * copied, the database path and file manager are updated, and the source is kept until
     * closePlayerPanel deletes it.
     */
    private void moveRecordingToFolder(FloatingActionButton fabButton) {

        String destinationFolder = null;
        try {
            File file = new File(currentRecording.fullPath);

            // Determine folder
            if (currentRecording.fullPath.indexOf("callbox/allcalls") > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    destinationFolder = AppSettings.getInstance().getScopedFavoritesFolder();
                } else {
                    destinationFolder = AppSettings.getInstance().getFavoritesFolder();
                }
                fabButton.setIcon(R.drawable.menu_favorites_on);
                fabButton.invalidate();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    destinationFolder = AppSettings.getInstance().getScopedDefaultFolder();
                } else {
                    destinationFolder = AppSettings.getInstance().getDefaultFolder();
                }
                fabButton.setIcon(R.drawable.menu_favorites);
            }

            if (destinationFolder == null) {
                CrashReporter.recordException(new NullPointerException("destFolder is null"));
                return;
            }

            // The recording's paths point at the destination before the copy, so share, note and
            // delete act on the new location from here on. A failed copy puts the path back.
            File dest = new File(destinationFolder + "/" + currentRecording.fileName);
            currentRecording.fullPath = dest.getAbsolutePath();
            currentRecording.fileName = dest.getName();

            // Reference to source file
            movedFileSource = file;

            // Copy the file
            if (!copyFile(file, dest)) {
                // On a failed copy, fullPath is restored. fileName does not need restoring because
                // the destination was built from the same file name.
                currentRecording.fullPath = file.getAbsolutePath();
                return;
            }
            hasMovedFile = true;

            CallDataManager event = CallDataManager.getInstance();
            // Moves the database record from the old absolute path to the new one.
            event.updatePath(this, file.getAbsolutePath(), dest.getAbsolutePath(), false, null);

            fileManager = new RecordingFileManager(getApplicationContext());
            // Passes the current tab so the file manager knows which list the move started from.
            fileManager.handleRecordingMove(file, dest, currentTab, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns one shared ImageLoader configuration, built on the first call with
     * ContactPhotoLoader as its downloader. Every later call returns the same object whatever
     * context is passed.
     */
    public static ImageLoaderConfiguration getImageLoader(Context context) {
        if (imageLoaderConfig == null) {

            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

            builder.imageDownloader(new ContactPhotoLoader(context));

            imageLoaderConfig = builder.build();
        }
        return imageLoaderConfig;
    }

    /**
     * Builds the display options on the first call: in-memory cache only, no disk cache, and a 300
     * ms fade-in when an image is shown.
     */
    public static DisplayImageOptions getDisplayOptions() {

        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        }

        return displayOptions;
    }

    /**
     * Opens a chooser to share a text invitation for the app. NEW_TASK is added to the chooser
     * intent.
     */
    private void shareApp() {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_this_app_caption));
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_recorder));
        Intent promptShare = Intent.createChooser(share, "Share");
        promptShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(promptShare);
    }

    /**
     * Runs sync startup on a new thread, in this order: start the Dropbox service if linked; if a
     * Drive reset is pending, clear the cached Drive folder ids and, if Drive was linked, unlink
     * it and notify the user, otherwise start the Drive upload service when linked; report a
     * Dropbox unlink once; then schedule the contacts load after 1 s if needed and the ad config
     * call after 10 s.
     */
    private void startBackgroundSync() {
        Thread t = new Thread() {
            public void run() {
                if (AppSettings.getInstance(CallRecorder.this).isDropboxLinked()) {
                    DropboxService.startIfNotRunning(CallRecorder.this);
                }
                if (AppSettings.getInstance(CallRecorder.this).isDriveResetPending()) {
                    // drop the cached Google Drive folder ids
                    SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(CallRecorder.this).edit();
                    // Writing null for these keys removes them from the preferences, so the Drive
                    // folders will be looked up again later.
                    preferencesEditor.putString("PREF_CALL_X_FOLDER_DRIVE_ID", null);
                    preferencesEditor.putString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
                    preferencesEditor.putString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
                    preferencesEditor.apply();

                    // Notification id 8 and a long toast both tell the user Drive is no longer
                    // linked. The toast is posted with runOnUiThread because a Toast cannot be
                    // shown from this background thread.
                    if (AppSettings.getInstance(CallRecorder.this).isGoogleDriveLinked()) {
                        AppSettings.getInstance(CallRecorder.this).setGoogleDriveLinked(false);
                        // The cloud job is cancelled only when CloudStartJobUtil reports that it
                        // should be.
                        if (CloudStartJobUtil.shouldCancelJob(CallRecorder.this)) {
                            CloudStartJobUtil.cancelJob(CallRecorder.this);
                        }

                        NotificationHelper.showNotification(CallRecorder.this,
                                8,
                                getResources().getString(R.string.gdrive_not_linked));

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.gdrive_not_linked),
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    // The pending flag is cleared whether or not Drive had been linked, so the
                    // reset happens once.
                    AppSettings.getInstance().clearDriveResetPending();
                } // check if Google drive linked and service should run
                else if (AppSettings.getInstance().isGoogleDriveLinked()) {
                    GoogleDriveService.startUploadService(CallRecorder.this);
                }

                // The unlinked flag is cleared before notification id 4 is shown, so the user is
                // told once.
                if (AppSettings.getInstance().isDropboxUnlinked()) {
                    AppSettings.getInstance().setDropboxUnlinked(false);
                    NotificationHelper.showNotification(CallRecorder.this,
                            4,
                            getResources().getString(R.string.not_linked));
                }

                if (!AppSettings.getInstance(CallRecorder.this).areContactsLoaded()) {
                    handlerDelayed.postDelayed(loadContactsRunnable, 1000);
                }

                // Schedule Ad Config Call
                handlerDelayed.postDelayed(adConfigRunnable, 10000);
            }
        };
        t.start();

    }

    final Runnable noopRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * Starts AdConfigTask. An exception from execute is printed so the delayed post does not crash
     * the app.
     */
    final Runnable adConfigRunnable = new Runnable() {
        public void run() {
            AsyncTask<String, String, String> adConfig = new AdConfigTask();
            try {
                adConfig.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Shows the upgrade reminder only when the rate dialog is not due, so the two prompts are not
     * shown together.
     */
    final Runnable upgradeReminderRunnable = new Runnable() {
        public void run() {
            if (!AppRater.getInstance().shouldShow(CallRecorder.this)) {
                UpgradeReminder.showUpgradeReminder(CallRecorder.this);
            }
        }
    };

    /**
     * Replaces any earlier ad receiver with a new one listening for the native-ads-loaded
     * broadcast, so only one is registered at a time. The receiver is registered before the early
     * returns. No ads are requested during the install period or when both banner and native ads
     * are disabled. Otherwise native ads are prefetched when native mode is 1 and allowed, the
     * exit ad loads when exit mode is 1, and ActivityTracker loads its ads.
     */
    final Runnable adLoadRunnable = new Runnable() {
        public void run() {
            Context context = getApplicationContext();

            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
            try {
                if (adReceiver != null) {
                    // Unregistering is wrapped because adReceiver may already have been removed in
                    // onStop; a failure is only recorded.
                    localBroadcast.unregisterReceiver(adReceiver);
                }
            } catch (Exception eeex) {
                eeex.printStackTrace();
                CrashReporter.recordException(eeex);
            }
            adReceiver = new SyncStatusReceiver(handlerMain);
            IntentFilter filter = new IntentFilter(AppConstants.nativeAdsListLoadedIntent);
            localBroadcast.registerReceiver(adReceiver, filter);




            if (!ActivityTracker.isInstallPeriodOver(getApplicationContext())) {
                return;
            }

            if (AppSettings.getInstance().isBannerAdDisabled() && AppSettings.getInstance().isNativeAdDisabled()) {
                return;
            }

            // Google Native Ad
            if (AppSettings.getInstance().getNativeAdMode() == 1 && AppSettings.getInstance().isNativeAdAllowed()) {
                NativeAdManager.getInstance().prefetch(CallRecorder.this);
            }

            // Google Native Exit Ad
            if (AppSettings.getInstance().getExitAdMode() == 1) {
                GoogleNativeExitAd googleNativeExitAd = GoogleNativeExitAd.getInstance();
                googleNativeExitAd.loadAd(CallRecorder.this);
            }

            ActivityTracker.loadAds(CallRecorder.this);


        }
    };

    /**
     * Starts the ContactsLoader task; startBackgroundSync posts this when contacts have not been
     * loaded yet.
     */
    final Runnable loadContactsRunnable = new Runnable() {
        public void run() {
            new ContactsLoader(CallRecorder.this).execute();
        }
    };

    /**
     * Keeps the dimming backgrounds, in the activity and in the player fragment, in step with the
     * FAB menu. On expand it also refreshes the icons: the empty star on tab 0 and the filled star
     * on tab 1, and the speaker or ear icon from the saved speaker setting.
     */
    class FabMenuListener implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
        @Override
        public void onMenuCollapsed() {
            fabMenuOpen = false;
            fabMenuBackground.setVisibility(View.GONE);
            if (playerFragment != null) {
                try {
                    playerFragment.fabMenuBackground.setVisibility(View.GONE);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }

        @Override
        public void onMenuExpanded() {
            try {
                fabMenuOpen = true;
                fabMenuBackground.setVisibility(View.VISIBLE);
                if (playerFragment != null) {
                    playerFragment.fabMenuBackground.setVisibility(View.VISIBLE);
                }
                if (currentTab == 0) {
                    favoritesButton.setIcon(R.drawable.menu_favorites);
                } else if (currentTab == 1) {
                    favoritesButton.setIcon(R.drawable.menu_favorites_on);
                }

                if (AppSettings.getInstance(CallRecorder.this).isSpeakerOn()) {
                    speakerButton.setIcon(R.drawable.speakers);
                } else {
                    speakerButton.setIcon(R.drawable.play_ear);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Moves the FAB menu with the player panel. Negative offsets are ignored. The bottom margin
     * goes from peekHeightDp at offset 0 to expandedMarginDp at offset 1. For example, at 0.5 the
     * difference is 8 - 58 = -50, so the margin is (int)(58 - 25) = 33 dp. The right margin stays
     * at 8 dp.
     */
    private void applySlideOffset(float slideOffset) {
        if (slideOffset < 0) {
            return;
        }
        int diff = (expandedMarginDp - peekHeightDp);
        int margin = (int) (peekHeightDp + (slideOffset * (diff)));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatingMenu.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(0,
                0,
                (int) NetworkUtils.dpToPx(8.0F, getApplicationContext()),
                (int) NetworkUtils.dpToPx(margin, getApplicationContext()));

        floatingMenu.setLayoutParams(layoutParams);
    }

    /**
     * Premium users see the premium label and not the upgrade button; others see the upgrade
     * button, wired to the drawer click handler.
     */
    private void updateUpgradeButtons() {
        if (AppSettings.getInstance(this).isPremium()) {
            upgradeButton.setVisibility(View.GONE);
            premiumButton.setVisibility(View.VISIBLE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            premiumButton.setVisibility(View.GONE);
            upgradeButton.setOnClickListener(menuClickListener);
        }
    }

    /**
     * Runs once permissions are settled. It shows the warning fragments, starts Calldorado with
     * notification reminders off, and records first-launch times for the rater and the upgrade
     * reminder if none is stored yet (0 means unset). It then settles consent flags, prepares
     * storage, stores a dice value, attaches the recordings pager, starts background sync, and
     * either opens an instant player or schedules the upgrade reminder, then trims the cache on a
     * separate thread.
     */
    private void initAfterPermissions() {
        showWarningIfNeeded();
        showAdWarningIfNeeded();
        Calldorado.start(this);
        Map<Calldorado.SettingsToggle, Boolean> settings = new HashMap<>(1);
        settings.put(Calldorado.SettingsToggle.NOTIFICATION_REMINDERS, Boolean.FALSE);
        Calldorado.setSettings(this, settings);
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPref = getSharedPreferences("apprater_call_box", MODE_PRIVATE);
        if (sharedPref.getLong("date_firstlaunch_call_box", 0) == 0) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putLong("date_firstlaunch_call_box", currentTime);
            edit.apply();
        }
        SharedPreferences upgrade_reminder = getSharedPreferences("upgrade_reminder_call_box", MODE_PRIVATE);
        if (upgrade_reminder.getLong("upgrade_reminder_date_firstlaunch_call_box", 0) == 0) {
            SharedPreferences.Editor edit = upgrade_reminder.edit();
            edit.putLong("upgrade_reminder_date_firstlaunch_call_box", currentTime);
            edit.apply();
        }

        // make sure that a first time launch has eu specific status iff user is in eu
        if (AppSettings.getInstance(this).isFirstRun())
        {

            if (EuUserDetector.isEuUser(getApplicationContext()))
            {
                AppSettings.getInstance(this).setConsentRequired(true);
            }
            AppSettings.getInstance(this).setConsentChecked(true);
        }
        else
        {

            if (!AppSettings.getInstance(this).isConsentChecked())
            {
                AppSettings.getInstance(this).setConsentChecked(true);
            }
        }

        // Premium users never need ad consent, whatever the EU check decided above.
        if (AppSettings.getInstance(this).isPremium())
        {
            AppSettings.getInstance(this).setConsentRequired(false);
        }

        setupStorage();

        // Current time in whole seconds, cast to int and saved as the dice value.
        int diceValue = (int) (System.currentTimeMillis() / 1000);

        AppSettings.getInstance(this).setDiceValue(diceValue);

        // The adapter is attached only here, so the list fragments are created after permissions
        // are granted. An offscreen limit of 2 keeps pages up to two away from the current one
        // alive, so lookups of tabs 0 to 2 by index find existing fragments.
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(2);
        slidingTabs.setViewPager(pager);
        pager.setOnPageChangeListener(this);


        startBackgroundSync();

        if (!handleInstantPlayerIntent()) {
            // no instant player requested: check for the upgrade reminder
            handlerBackground.postDelayed(upgradeReminderRunnable, 100);
        }

        // Cache trimming reads the file system, so it runs on its own thread to keep startup
        // responsive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheUtils.trimCache(CallRecorder.this);
            }
        }).start();
    }

    /**
     * Returns the activity stored by the latest onCreate, or null if none has run yet in this
     * process.
     */
    public static CallRecorder getInstance() {
        return instance;
    }

    /**
     * The flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so with a null name the whole
     * back stack is popped. The status bar colour is then reset to the main screen's red.
     */
    @Override
    public void onPinComplete() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, 1);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.left_drawer_red));
    }

    /**
     * Does nothing unless a panel is open. It hides the panel and speaker icon, clears the playing
     * flag, collapses the FAB menu, pops the player fragment's back-stack entry, and hides the
     * menu and its background. If a favorites move happened while the panel was open, the original
     * file is deleted now and both lists are refreshed.
     */
    public void closePlayerPanel() {
        try {
            if (isPanelOpen) {
                slidingPanel.setPanelHeight(0);
                if (speakerImage != null) {
                    speakerImage.setVisibility(View.GONE);
                }
                if (pendingRecording != null) {
                    pendingRecording.isPlaying = false;
                    pendingRecording = null;
                }

                if (floatingMenu.isExpanded()) {
                    floatingMenu.collapse();
                }
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // The player fragment was added with addToBackStack, so popping the top entry
                // removes it from the panel container.
                getSupportFragmentManager().popBackStack();
                playerFragment = null;
                isPanelOpen = false;
                floatingMenu.setVisibility(View.GONE);
                fabMenuBackground.setVisibility(View.GONE);

                if (hasMovedFile) {
                    movedFileSource.delete();
                    hasMovedFile = false;
                    refreshFromService(0, 0);
                }
            }
        } catch (Exception eeex) {
            eeex.printStackTrace();
        }
    }

    /**
     * Copies src to dst with one channel transfer over the whole source size and copies the
     * source's modified time onto the copy. Returns false on any IOException and true otherwise.
     */
    public boolean copyFile(File src, File dst) {
        FileInputStream inStream;
        FileOutputStream outStream;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
            dst.setLastModified(src.lastModified());
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * True only when the fragment in main_holder implements FragmentFilter; onBackPressed uses
     * this to let the default back handling pop that fragment.
     */
    public boolean isMainFragmentShown() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.main_holder);
        if (frag instanceof FragmentFilter) {
            return true;
        }
        return false;
    }

    /**
     * Looks up each drawer button and wires it to menuClickListener. The upgrade and premium
     * buttons must be found before updateUpgradeButtons runs. The ad-settings button is shown only
     * to non-premium EU users, and only then gets the click handler.
     */
    void bindButtons() {
        upgradeButton = findViewById(R.id.button_upgrade);
        premiumButton = findViewById(R.id.button_premium);

        updateUpgradeButtons();
        homeButton = findViewById(R.id.button_home);
        homeButton.setOnClickListener(menuClickListener);

        callerIdButton = findViewById(R.id.button_caller_id);
        callerIdButton.setOnClickListener(menuClickListener);

        settingsButton = findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(menuClickListener);

        pinCodeButton = findViewById(R.id.button_pin_code_protection);
        pinCodeButton.setOnClickListener(menuClickListener);

        shakeSettingsButton = findViewById(R.id.button_shake_settings);
        shakeSettingsButton.setOnClickListener(menuClickListener);

        notificationSettingsButton = findViewById(R.id.button_notification_settings);
        notificationSettingsButton.setOnClickListener(menuClickListener);

        memorySettingsButton = findViewById(R.id.button_memory_settings);
        memorySettingsButton.setOnClickListener(menuClickListener);

        gmailButton = findViewById(R.id.button_gmail);
        gmailButton.setOnClickListener(menuClickListener);

        dropboxButton = findViewById(R.id.button_dropbox);
        dropboxButton.setOnClickListener(menuClickListener);

        onedriveButton = findViewById(R.id.button_onedrive);
        onedriveButton.setOnClickListener(menuClickListener);

        googleDriveButton = findViewById(R.id.button_googledrive);
        googleDriveButton.setOnClickListener(menuClickListener);
        googleDriveButton.setVisibility(View.VISIBLE);

        rateButton = findViewById(R.id.button_rate);
        rateButton.setOnClickListener(menuClickListener);

        shareButton = findViewById(R.id.button_share);
        shareButton.setOnClickListener(menuClickListener);

        adSettingsButton = findViewById(R.id.button_ad_settings);
        if (AppSettings.getInstance(this).isPremium())
        {
            adSettingsButton.setVisibility(View.GONE);
        }
        else
        {
            if (EuUserDetector.isEuUser(this))
            {
                adSettingsButton.setVisibility(View.VISIBLE);
                adSettingsButton.setOnClickListener(menuClickListener);
            }
            else
            {
                adSettingsButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Up to Android 9 the overlay check uses hasOverlayPermission, and above that canDrawOverlays.
     * The warning fragment is shown only when remote config enables permission warnings.
     */
    public void showWarningIfNeeded() {
        // Overlay check
        if (((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                && (!OverlayPermissionFragment.hasOverlayPermission(this)))
                || ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                && (!OverlayPermissionFragment.canDrawOverlays(this)))
        ) {
            if(RemoteConfigHelper.isPermissionsWarningEnabled(this)) {
                OverlayPermissionFragment fragment = new OverlayPermissionFragment();
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.warning_holder, fragment, "blabla");
                ft.addToBackStack("firstlevel");
                ft.commit();
            }
        }
    }

    /**
     * Uses the same container and tag as the overlay warning. initAfterPermissions calls this
     * second, so when both apply this fragment replaces the overlay warning in warning_holder,
     * with both transactions on the back stack.
     */
    public void showAdWarningIfNeeded() {
        // Private Calls check
        if (PrivateCallsInfoFragment.isAutoRecordSupported(this)) {
            PrivateCallsInfoFragment fragment = new PrivateCallsInfoFragment();
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.warning_holder, fragment, "blabla");
            ft.addToBackStack("firstlevel");
            ft.commit();
        }
    }

    /**
     * Refreshes the upgrade buttons, drops every cached ad, and reloads the items of recording tab
     * 0. A failure is printed and reported.
     */
    public void refreshAfterChange() {
        RecordingListFragment fragment = null;
        try {
            updateUpgradeButtons();
            GoogleNativeExitAd.getInstance().destroyAd();
            NativeAdManager.getInstance().clearAds();
            ActivityTracker.clearAds();
            fragment = (RecordingListFragment) pagerAdapter.instantiateItem(pager, 0);
            fragment.adapter.reloadItems();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Only redraws the graph on the current week-graph page; a failure is printed.
     */
    public void stopRecordingService() {
        try {
            WeekGraphFragment fragment = (WeekGraphFragment) graphAdapter.getCurrentFragment();
            fragment.refreshGraph();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the panel to its visible height and pops any player fragment already shown. It hides
     * the previous row's speaker icon and clears the earlier recording's playing flag. If a
     * speaker icon is given, it is shown and the recording is marked playing. A new
     * CallPlayerFragment is then built from the recording's fields and placed in the panel on the
     * back stack, with isPanelOpen set and the FAB menu shown collapsed.
     */
    public void showPlayerPanel(final RecordingInfo recording, final String folderPath, final ImageView speakerImg, final RecyclerView parentView) {
        slidingPanel.setPanelHeight((int) dpToPx(this, panelHeightDp));
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.slidepanel_holder);
        if (currentFragment instanceof CallPlayerFragment) {
            try {
                // Flag 1 pops the whole back stack, which removes the old player fragment and any
                // other fragment stacked with it.
                fragmentManager.popBackStack(null, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        currentRecording = recording;
        currentFolder = folderPath;

        if (speakerImage != null) {
            speakerImage.setVisibility(View.GONE);
            speakerImage.invalidate();
            Log.d("callxdebug", "Hiding previous Speaker Image");

            // Invalidating the list makes the hidden speaker icon disappear; on the UI thread this
            // runs at once.
            CallRecorder.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (parentView != null) {
                        parentView.invalidate();
                    }
                }
            });
        }

        if (pendingRecording != null) {
            pendingRecording.isPlaying = false;
            pendingRecording = null;
        }

        if (speakerImg != null) {
            this.speakerImage = speakerImg;
            speakerImg.setVisibility(View.VISIBLE);
            speakerImg.invalidate();
            recording.isPlaying = true;
        }

        pendingRecording = recording;
        playerFragment = CallPlayerFragment.newInstance(recording.syncStatus,
                recording.fullPath,
                recording.name,
                recording.duration,
                recording.size,
                recording.timestamp,
                recording.userId,
                recording.type,
                recording.phone,
                folderPath,
                recording.fileName
        );

        androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.slidepanel_holder, playerFragment);
        ft.addToBackStack("firstlevel");
        isPanelOpen = true;
        floatingMenu.collapse();
        floatingMenu.setVisibility(View.VISIBLE);
        try {
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Forwards a tapped graph point to the visible recording list, and only on tab 0 or 1.
     */
    @Override
    public void onPointClick(CallEntry update) {
        int current_page = currentTab;
        if (current_page == 0 || current_page == 1) {
            RecordingListFragment fragment = (RecordingListFragment) pagerAdapter.instantiateItem(pager, current_page);
            fragment.onRecordUpdated(update);

        }
    }

    /**
     * Called when a row's selection changes. With a non-empty selection for the tab, an open menu
     * is told the new count. With an empty one, the menu is closed and the call returns. If the
     * menu is already open nothing more happens. Otherwise the long-press menu fragment is placed
     * in overlayParent with the first selected entry's number and contact name, the name or phone,
     * and the call date.
     */
    boolean onLongpressItemClicked(RecordingInfo recording, int rowIndex, int tabIndex) {

        if (RecordingRegistry.getInstance().getList(tabIndex).size() > 0) {
            // Already exists
            LongPressMenuFragment longpressMenu = (LongPressMenuFragment) getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
            if (longpressMenu != null) {
                longpressMenu.updateSelection(RecordingRegistry.getInstance().getList(tabIndex).size());
            }

        } else if (RecordingRegistry.getInstance().getList(tabIndex).size() == 0) {
            closeLongpressMenu(0, 0, 0);
            return true;
        }
        if (isLongpressMenuOpen) {
            return true;
        }

        Log.w("CallRecorder", "CallLog just got an item clicked: " + recording.fullPath);


        FragmentManager fm = getSupportFragmentManager();
        fm.findFragmentByTag("LongpressMenuFragment");

        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        if (ft == null) {
            return false;
        }

        if (overlayParent == null) {
            return false;
        }

        // The overlay container gets an id derived from the row, such as 100003 for row 3, and the
        // transaction below targets it by that id.
        overlayParent.setId(rowIndex + 100000);

        String fakeUserName = recording.name;

        if (fakeUserName == null) {
            fakeUserName = recording.phone;
        }

        Date dateOfCall = null;

        try {
            // Was recording and not call log, so we don't have a date

            if (recording.timestamp == null) {
                recording.timestamp = "" + System.currentTimeMillis();
            }

            long timestamp = Long.parseLong(recording.timestamp);
            dateOfCall = new java.sql.Date(timestamp);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        isLongpressMenuOpen = true;
        isMenuBusy = true;


        ft.replace(overlayParent.getId(),
                LongPressMenuFragment.newInstance(currentTab, rowIndex, recording, recording.fileName, recording.fullPath,
                        RecordingRegistry.getInstance().getList(tabIndex).get(0).number,
                        RecordingRegistry.getInstance().getList(tabIndex).get(0).contactName, fakeUserName,
                        dateOfCall.toLocaleString()),
                "LongpressMenuFragment");

        ft.addToBackStack("firstlevel");
        ft.commit();

        return true;
    }

    /**
     * The success flag is ignored: the tab's fragment is told its data is ready and isLoading is
     * cleared either way.
     */
    @Override
    public void onLoadComplete(boolean success, int tab) {
        Log.e("CallRecorder", "Main Activity On Async Request Complete, index:" + tab);
        RecordingListFragment fragment = pagerAdapter.getPageFragment(pager, tab);
        fragment.onDataLoaded();
        isLoading = false;
    }

    /**
     * Returns early while a permission request is pending. Otherwise it clears the notification
     * and launcher badge, makes a new graph adapter starting at page 1000, resets the
     * new-recordings count and record button, and connects billing once. Then it either launches
     * PIN entry and finishes this activity, or marks the activity resumed.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }

        if (permissionRequestPending) {
            return;
        }


        Log.d("callboxstartup", "11");
        NotificationHelper.cancelNotification(this);
        ShortcutBadger.applyCount(this, 0);

        try {
            graphAdapter = new RecordPagerAdapter(getSupportFragmentManager(), getApplicationContext());
            graphPager.setAdapter(graphAdapter);
            graphPager.setCurrentItem(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }

        AppSettings.getInstance(this).setNewRecordingsCount(0);

        Log.d("callboxstartup", "12");
        updateRecordButton();

        if (billingManager == null) {
            billingManager = new BillingManager();
            billingManager.startBillingConnection(this);
        }

        if(PinLockManager.shouldShowPin(getApplicationContext())){
            Intent dialogIntent = new Intent(this, PinEntryDialog.class);
            startActivity(dialogIntent);
            finish();
        }
        else {
            resumed = true;
            NotificationHelper.cancelNotification(this);
            Log.d("callboxstartup", "13");
        }
    }

    /**
     * Marks the PIN lock as unlocked when leaving the screen, then clears resumed.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Throwable ve) {
            Log.e(logTag, "onPause err", ve);
            CrashReporter.recordException(ve);
        }
        PinLockManager.markUnlocked();
        resumed = false;
    }


    /**
     * Unregisters the ad receiver and records the stop time, which onStart uses to decide whether
     * ads need reloading.
     */
    @Override
    protected void onStop() {
        if (adReceiver != null) {
            Context context = getApplicationContext();
            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
            localBroadcast.unregisterReceiver(adReceiver);
        }
        lastStopTime = System.currentTimeMillis();


        super.onStop();
    }

    /**
     * Hook with an empty body; callers pass searchModeOn or searchModeOff.
     */
    public void onSearchModeChanged(int newMode) {
    }

    /**
     * Posts the dialog through handlerUi, so it is added outside the permission callback. It has
     * no container and is tagged "loading", and a failed commit is printed.
     */
    public void showPermissionRationale(final String permissionName) {
        handlerUi.post(new Runnable() {
            public void run() {

                PermissionRationaleDialog fragment = PermissionRationaleDialog.newInstance(permissionName);
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(fragment, "loading");
                try {
                    ft.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaving without the required permissions ends the activity.
     */
    @Override
    public void onPermissionDenied() {
        finish();
    }

    /**
     * Asks the billing manager to query purchase history.
     */
    public void refreshRecordingList() {
        BillingManager.runPurchaseHistoryQuery(billingManager);
    }

    /**
     * Called by UpgradeActivity's buy button.
     */
    public void startPurchase() {
        billingManager.launchPurchaseFlow();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Starts a new Dexter request, which sets permissionRequestPending again.
     */
    @Override
    public void onPermissionRetry() {
        requestPermissions();
    }

    /**
     * closeLongpressMenu compares its first argument with the action constants, so the value the
     * menu reports as tabIndex decides whether both lists are refreshed.
     */
    @Override
    public void onActionComplete(int tabIndex, int rowIndex, int filenameIndex) {
        closeLongpressMenu(tabIndex, rowIndex, filenameIndex);
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Any options item toggles the drawer, and false is returned so normal handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        toggleDrawer();
        return false;
    }

    /**
     * If the search bar is hidden, it opens only when show is true: any long-press menu is closed,
     * a list refresh is queued after 50 ms, the bar gets the tabs' height, and the keyboard opens
     * on the text field. In that case false is returned. If the bar is visible it closes whatever
     * show is, clearing the current tab's filter and the text, and returns true. onBackPressed
     * relies on that true.
     */
    public boolean toggleSearchBar(boolean show) {

        if (mainToolbarHolder.getVisibility() == View.GONE) {

            // queue a planned refresh task, with slight delay
            if (show) {
                if (isLongpressMenuOpen) {
                    closeLongpressMenu(0, 0, 0);
                }
                handlerSearch.postDelayed(refreshAdapterRunnable, 50);

                int tabsHeight = slidingTabs.getHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tabsHeight);

                mainToolbarHolder.setLayoutParams(params);
                mainToolbarHolder.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                KeyboardUtils.showKeyboard(getApplicationContext(), searchEdit);
            }

            return false;
        }

        // Recording tabs clear their selection and contact tab 2 clears its filter, before the
        // text is reset below.
        if (currentTab == 0 || currentTab == 1) {
            RecordingListFragment fragment = (RecordingListFragment) pagerAdapter.instantiateItem(pager, currentTab);
            fragment.clearAdapterSelection();
        }
        else if (currentTab == 2)
        {
            ContactListFragment fragment = (ContactListFragment) pagerAdapter.instantiateItem(pager, currentTab);
            fragment.clearFilter();
        }
        searchEdit.setText("");
        mainToolbarHolder.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(getApplicationContext(), searchEdit);
        if (isLongpressMenuOpen) {
            closeLongpressMenu(0, 0, 0);
        }

        return true;
    }

    /**
     * Refreshes the visible recording list's adapter; tabs other than 0 and 1 are left alone, and
     * failures are printed.
     */
    final Runnable refreshAdapterRunnable = new Runnable() {
        public void run() {
            try {
                int current_page = currentTab;
                if (current_page == 0 || current_page == 1) {
                    RecordingListFragment current = (RecordingListFragment) pagerAdapter.instantiateItem(pager, current_page);
                    current.refreshAdapter();
                }
            } catch (Exception eeee) {
                eeee.printStackTrace();
            }
        }
    };

    /**
     * Shows an interstitial through ActivityTracker on every call. For delete, move and upload
     * actions both recording lists are refreshed. The menu fragment is popped only if it exists
     * and isLongpressMenuOpen is set, and then the current list's selection and the registry list
     * at filenameIndex are cleared. Any exception is ignored, and the search mode is reset in
     * every case.
     */
    public void closeLongpressMenu(int tabIndex, int recordIndex, int filenameIndex) {
        try {
            isMenuBusy = true;
            ActivityTracker.showAd(this);
            if (tabIndex == AppConstants.actionDelete || tabIndex == AppConstants.actionMove || tabIndex == AppConstants.actionUpload) {
                RecordingListFragment firstRef = pagerAdapter.getPageFragment(pager, 0);
                RecordingListFragment secondRef = pagerAdapter.getPageFragment(pager, 1);
                firstRef.refreshFolders(false, true);
                secondRef.refreshFolders(false, true);
            }
            RecordingListFragment currentRef = pagerAdapter.getPageFragment(pager, currentTab);

            Fragment frag = getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");

            if (frag != null && frag instanceof LongPressMenuFragment) {
                if (isLongpressMenuOpen) {
                    Log.i("LPMENU", "Closing LP Menu)");
                    getSupportFragmentManager().popBackStack();
                    isLongpressMenuOpen = false;
                    currentRef.adapter.clearAll();
                    RecordingRegistry.getInstance().getList(filenameIndex).clear();
                } else {
                    Log.i("LPMENU", "NOT Closing LP Menu)");
                }
            }
        } catch (Exception emme) {
        }
        onSearchModeChanged(searchModeOff);
    }

    /**
     * Opens the left drawer when closed and closes it when open.
     */
    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * The back arrow closes the search bar; the clear button empties the text, which the text
     * watcher then treats as an empty search.
     */
    View.OnClickListener searchBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_search_back) {
                toggleSearchBar(false);
            } else if (v.getId() == R.id.button_search_clear) {
                searchEdit.setText("");
            }
        }
    };

    /**
     * The tapped button is passed on so moveRecordingToFolder can switch its star icon.
     */
    View.OnClickListener favoritesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                moveRecordingToFolder((FloatingActionButton) v);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                deleteCurrentRecording();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Opens the note editor for the open recording with its path, name and folder. Its result
     * comes back under noteRequest, which closes the long-press menu and refreshes on RESULT_OK.
     */
    View.OnClickListener noteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent noteIntent = new Intent();
                noteIntent.setClass(CallRecorder.this, NewNoteActivity.class);
                noteIntent.putExtra("file", currentRecording.fullPath);
                noteIntent.putExtra("name", currentRecording.fileName);
                noteIntent.putExtra("folder", currentFolder);
                noteIntent.putExtra("disable", "true");
                startActivityForResult(noteIntent, noteRequest);
                hideOverlay();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                androidx.core.app.ShareCompat.IntentBuilder builder = androidx.core.app.ShareCompat.IntentBuilder.from(CallRecorder.this)
                        .setText(getString(R.string.share_signature))
                        .setSubject(getString(R.string.share_email_subject))
                        .setType("audio/*");
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(currentFolder + "/" + currentRecording.fileName);
                    uri = FileUriHelper.getUriForFile(CallRecorder.this, AppConstants.fileProviderAuthority, file);
                } else {
                    uri = Uri.parse("file://" + currentFolder + "/" + currentRecording.fileName);
                }
                builder.addStream(uri);
                Intent shareIntent = builder.getIntent();
                startActivityForResult(Intent.createChooser(shareIntent, ""), 12345);
                hideOverlay();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Lets the player switch between speaker and earpiece, then reads the saved setting to choose
     * the icon, so the icon follows the setting even with no player open.
     */
    View.OnClickListener speakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CallPlayerFragment player = playerFragment;
                if (player != null) {
                    player.switchPlaybackMode();
                }
                if (AppSettings.getInstance().isSpeakerOn()) {
                    speakerButton.setIcon(R.drawable.speakers);
                } else {
                    speakerButton.setIcon(R.drawable.play_ear);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Modes 1, 3 and 4 reload both recording lists. The ad status message inserts newly loaded
     * native ads into tab 0 if its adapter is ready. A sync status update reloads the lists and
     * dismisses the migration progress dialog. position and tab are only logged.
     */
    @Override
    public void onRecordingStatus(final int mode, int position, int tab) {

        try {
            if (mode == 1) {
                refreshFromService(AppConstants.REFRESH_FROM_SERVICE, 0);
            } else if (mode == 3) {
                refreshFromService(AppConstants.REFRESH_FROM_SERVICE, 0);
            } else if (mode == 4) {
                refreshFromService(AppConstants.REFRESH_FROM_SERVICE, 0);
            } else if (mode == AppConstants.AD_STATUS_1_MESSAGE) {
                RecordingListFragment currentFragment = pagerAdapter.getPageFragment(pager, 0);
                Log.d("robotNativeAds", "Received Broadcast");
                if (currentFragment != null && currentFragment.adapter != null && currentFragment.adapter.initialized) {
                    currentFragment.adapter.onAdsLoaded();
                    CallListAdapter adap = (CallListAdapter) currentFragment.recyclerView.getAdapter();
                    // Setting the same adapter again makes the RecyclerView rebuild its rows, so
                    // the inserted ad rows appear.
                    currentFragment.recyclerView.setAdapter(adap);
                    Log.d("robotNativeAds", "Native ads loaded, adapter is set, inserting ads");

                } else {
                    Log.d("robotNativeAds", "NOT Adding ads");
                }
            }
            else if (mode == AppConstants.syncStatusUpdated)
            {
                refreshFromService(AppConstants.REFRESH_FROM_SERVICE, 0);
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    Fragment f = fm.findFragmentByTag("migration_progress_dialog");
                    if (f instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) f).dismissAllowingStateLoss();
                    }
                }
            }
            Log.i("CallRecorder", "Pending task broadcast received, position:" + position + "index:" + tab + "status:" + mode);

        } catch (Exception ex) {
            Log.e("CallRecorder", "", ex);
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Shows the on or off image to match the saved recording setting.
     */
    public void updateRecordButton() {
        if (AppSettings.getInstance(this).isRecordingEnabled()) {
            recordButton.setImageResource(R.drawable.on);
        } else {
            recordButton.setImageResource(R.drawable.off);
        }
    }

    /**
     * The wizard is launched again until it returns RESULT_OK, after which permissions are
     * checked. The exit dialog finishes the activity only on RESULT_OK. Note and long-press
     * results close the menu and refresh both lists on success. Any other request refreshes the
     * current tab on success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == WizardActivity.wizardRequest) {
                if (resultCode == RESULT_OK) {
                    AppSettings.getInstance().setWizardCompleted(true);
                    checkPermissionsAndStart();
                } else {
                    Intent wizardIntent = new Intent(this, WizardActivity.class);
                    startActivityForResult(wizardIntent, WizardActivity.wizardRequest);
                }
                return;
            }

            if (requestCode == exitDialogRequest) {
                if (resultCode != RESULT_OK) {
                    return;
                } else {
                    finish();
                }
            } else if (requestCode == noteRequest || requestCode == longpressRequest) {
                Log.i("LPMENU", "Received onActivityResult(" + requestCode + ")");
                closeLongpressMenu(0, 0, 0);
                if (resultCode == RESULT_OK) {
                    refreshFromService(0, 0);
                }
                return;
            }

            if (resultCode == RESULT_OK) {
                RecordingListFragment currentRef = pagerAdapter.getPageFragment(pager, currentTab);
                if (currentRef != null) {
                    currentRef.refreshFolders(false, true);
                }
            }
        } catch (Exception ex) {
            Log.e("CallRecorder", "Excpetion in onActivityResult", ex);
        }
    }

    /**
     * Handles back in this order and stops at the first match: a shown settings fragment is popped
     * with the status colour reset, then the search bar, long-press menu, expanded FAB menu,
     * player panel and open drawer are closed. Then the exit-ad dialog is opened when exit mode is
     * 1, and otherwise the default back action runs.
     */
    @Override
    public void onBackPressed() {

        try {
            Log.i("CallRecorder", "BACK PRESSED 1");
            if(isMainFragmentShown()) {
                super.onBackPressed();
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.left_drawer_red));
                return;
            }

            Log.i("CallRecorder", "BACK PRESSED 2");

            if (toggleSearchBar(false)) {
                return;
            }

            Log.i("CallRecorder", "BACK PRESSED 3");

            if (isLongpressMenuOpen) {
                closeLongpressMenu(0, 0, 0);
                return;
            }

            Log.i("CallRecorder", "BACK PRESSED 4");

            if (floatingMenu.isExpanded()) {
                floatingMenu.collapse();
                return;
            }

            Log.i("CallRecorder", "BACK PRESSED 5");

            if (isPanelOpen) {
                closePlayerPanel();
                return;
            }

            Log.i("CallRecorder", "BACK PRESSED 6");

            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }
            Log.i("CallRecorder", "BACK PRESSED 7");

            if (AppSettings.getInstance().getExitAdMode() == 1) {
                // show exit dialog, return if cancel, proceed if ok
                Intent intent = new Intent(this, ExitDialogActivity.class);
                startActivityForResult(intent, exitDialogRequest);
                return;
            }

            super.onBackPressed();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null pops the whole stack back to the lists. A FragmentFilter that matches the fragment
     * already shown is ignored. If another FragmentFilter is shown, the stack is cleared first so
     * only one settings screen is stacked. Google Drive settings get a tag so they can be found by
     * tag later.
     */
    public void showFragment(Fragment fragmentRef) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_holder);

        if (fragmentRef == null) {
            try {
                fragmentManager.popBackStack(null, 1);
                onSearchModeChanged(searchModeOn);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.left_drawer_red));
            } catch (IllegalStateException ex) {
            }
            return;
        }

        if (fragmentRef instanceof FragmentFilter) {
            FragmentFilter filter = (FragmentFilter) fragmentRef;
            if (filter.matches(currentFragment)) {
                return;
            }
        }

        if (currentFragment instanceof FragmentFilter) {
            fragmentManager.popBackStack(null, 1);
        }

        androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentRef instanceof GoogleDriveSettingsFragment)
        {
            ft.replace(R.id.main_holder, fragmentRef, "GoogleDriveSettingsFragment");
        }
        else
        {
            ft.replace(R.id.main_holder, fragmentRef);
        }
        ft.addToBackStack("firstlevel");
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        up.process(this);
        wi.b(this);
        super.onCreate(savedInstanceState);
        // True only on a fresh launch, not on recreation after a state save; the caller-id service
        // is started only then.
        boolean doDelayedStart = (savedInstanceState == null);

        instance = this;

        savedState = savedInstanceState;

        Log.d("callboxstartup", "1");
        try {
            // If the layout cannot be inflated, the error is reported and the activity finishes,
            // because every later step needs its views.
            setContentView(R.layout.main);
        } catch (Exception ex) {
            Log.e(logTag, "onCreate err", ex);
            CrashReporter.recordException(ex);
            finish();
            return;
        }

        Log.d("callboxstartup", "2");

        Toolbar toolbar = findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Integer.MIN_VALUE as an ARGB colour is 0x80000000, black at about half opacity, used for
        // the drawer scrim.
        drawerLayout.setScrimColor(Integer.MIN_VALUE);

        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

        };

        // The activity receives drawer events itself; onDrawerOpened refreshes the recording and
        // shake status labels.
        drawerLayout.setDrawerListener(this);

        // Button links
        bindButtons();

        slidingPanel = findViewById(R.id.sliding_layout);
        // The player panel starts hidden at height 0 until showPlayerPanel opens a recording.
        slidingPanel.setPanelHeight(0);
        Log.d("callboxstartup", "3");

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                new ImageLoaderConfiguration.Builder(getApplicationContext());


                // Each slide step moves the FAB menu and passes the offset to the player fragment,
                // if one is open.
                applySlideOffset(slideOffset);
                CallPlayerFragment frag = playerFragment;

                if (frag != null) {
                    frag.onPanelSlide(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }

        });


        fabMenuBackground = findViewById(R.id.fab_menu_background);

        floatingMenu = findViewById(R.id.floating_menu);
        FabMenuListener fabMenuListener = new FabMenuListener();
        floatingMenu.setOnFloatingActionsMenuUpdateListener(fabMenuListener);

        speakerButton = findViewById(R.id.menu_speaker);
        speakerButton.setOnClickListener(speakerClickListener);

        favoritesButton = findViewById(R.id.menu_favorites);
        favoritesButton.setOnClickListener(favoritesClickListener);

        FloatingActionButton button = findViewById(R.id.menu_delete);
        button.setOnClickListener(deleteClickListener);

        button = findViewById(R.id.menu_share);
        button.setOnClickListener(shareClickListener);

        button = findViewById(R.id.menu_note);
        button.setOnClickListener(noteClickListener);

        fabMenuBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenuBackground.setVisibility(View.GONE);
                floatingMenu.collapse();
            }
        });


        Log.d("callboxstartup", "4");
        // Uses the shared configuration from getImageLoader for the global image loader.
        ImageLoader.getInstance().init(getImageLoader(getApplicationContext()));

        pagerAdapter = new RecordingsPagerAdapter2(getSupportFragmentManager(), getApplicationContext());

        pager = findViewById(R.id.pager);

        graphPager = findViewById(R.id.graph_pager);

        slidingTabs = findViewById(R.id.sliding_tabs);

        recSidebarButton = findViewById(R.id.ll_sidebar_recbutton);
        recSidebarButton.setOnClickListener(sidebarClickListener);

        shakeSidebarButton = findViewById(R.id.ll_sidebar_shake_button);
        shakeSidebarButton.setOnClickListener(sidebarClickListener);

        recDot = findViewById(R.id.sidebar_rec_dot);
        shakeDot = findViewById(R.id.sidebar_shake_dot);
        recStatusText = findViewById(R.id.sidebar_rec_text);
        shakeStatusText = findViewById(R.id.sidebar_shake_text);


        ImageButton selectAllButton = findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(toolbarClickListener);

        ImageButton searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(toolbarClickListener);

        ImageButton drawerButton = findViewById(R.id.drawer_button);
        drawerButton.setOnClickListener(toolbarClickListener);

        mainToolbarHolder = findViewById(R.id.main_toolbar_holder);
        searchBackButton = findViewById(R.id.button_search_back);
        searchBackButton.setOnClickListener(searchBarClickListener);

        recordButton = findViewById(R.id.big_button);
        recordButton.setOnClickListener(toolbarClickListener);

        searchClearButton = findViewById(R.id.button_search_clear);
        searchClearButton.setOnClickListener(searchBarClickListener);

        overlayParent = findViewById(R.id.overlayParent);
        // The pager adapter is given the overlay container, which the long-press menu also uses.
        pagerAdapter.rootView = overlayParent;
        Log.d("callboxstartup", "5");

        // listen to search text edit
        searchEdit = findViewById(R.id.search_edit);

        // Filters on every change: recording tabs filter by the text and contact tab 2 filters
        // contacts. Empty text clears the selection or filter for the same tab.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // get Search edit text value
                String searchTerm = searchEdit.getText().toString();
                if (searchTerm.length() > 0) {
                    if (currentTab == 0 || currentTab == 1) {
                        RecordingListFragment current = (RecordingListFragment) pagerAdapter.instantiateItem(pager, currentTab);
                        current.filterRecordings(searchTerm);
                    }
                    else if (currentTab == 2)
                    {
                        ContactListFragment current = (ContactListFragment) pagerAdapter.instantiateItem(pager, currentTab);
                        current.filterContacts(searchTerm);
                    }
                } else if (searchTerm.length() == 0) {
                    if (currentTab == 0 || currentTab == 1) {
                        RecordingListFragment current = (RecordingListFragment) pagerAdapter.instantiateItem(pager, currentTab);
                        current.clearAdapterSelection();
                    }
                    else if (currentTab == 2)
                    {
                        ContactListFragment current = (ContactListFragment) pagerAdapter.instantiateItem(pager, currentTab);
                        current.clearFilter();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int c, int after) {
            }
        });
        Log.d("callboxstartup", "6");

        // This receiver's callbacks go through handlerMain. It stays registered until onDestroy.
        syncReceiver = new SyncStatusReceiver(handlerMain);
        localBroadcast = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter(AppConstants.ACTION_SYNC_STATUS);
        localBroadcast.registerReceiver(syncReceiver, filter);

        // Permission setup starts before the remaining service and config calls below.
        checkPermissionsAndStart();

        if (doDelayedStart) {
            CallerIdService.startService(this);
        }

        RemoteConfigHelper.getInstance().initRemoteConfig(getApplicationContext());

        startup.AppInitializer.init(this);

        if (DebugFlags.DEBUG) {
            Log.d("callboxstartup", "7");
        }
    }

    /**
     * Resets currentTab to 0. If more than adLoadIntervalMs has passed since the last onStop and
     * the user is not premium, cached ads are dropped and a reload is posted after 500 ms.
     * lastStopTime starts at 0, so the first start qualifies. A stop followed by a start 120000 ms
     * later does not, because that is under 180000.
     */
    @Override
    protected void onStart() {
        try {
            Log.d("callboxstartup", "8");
            currentTab = 0;

            long timeDifference = System.currentTimeMillis() - lastStopTime;
            Log.d("robotNativeAds", "last_stop_timestamp" + lastStopTime);
            Log.d("callboxstartup", "9");

            if (timeDifference > adLoadIntervalMs) {
                if (!AppSettings.getInstance(this).isPremium()) {
                    NativeAdManager.getInstance().clearAds();
                    GoogleNativeExitAd.getInstance().destroyAd();
                    ActivityTracker.clearAds();
                    Log.d("robotNativeAds", "decided to load ads");
                    handlerAds.postDelayed(adLoadRunnable, 500);
                }
            } else {
                Log.d("robotNativeAds", "NOT loading ads");
            }
            Log.d("callboxstartup", "10");
            super.onStart();

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Resetting lastStopTime makes the next onStart reload ads. The sync receiver registered in
     * onCreate is removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (fileManager != null) {
                fileManager = null;
            }

            // reset adLoading so we can reload on return
            lastStopTime = 0;
            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getApplicationContext());
            localBroadcast.unregisterReceiver(syncReceiver);
        } catch (Exception ex) {
            Log.e("CallRecorder", "", ex);
        }
    }

    /**
     * Sets the drawer's recording and shake labels, colours and dots from the saved settings each
     * time the drawer opens, so changes made elsewhere show up.
     */
    @Override
    public void onDrawerOpened(View view) {
        if (AppSettings.getInstance().isRecordingEnabled()) {
            recStatusText.setText(getResources().getString(R.string.on));
            recStatusText.setTextColor(getResources().getColor(R.color.left_drawer_green));
            recDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
        } else {
            recStatusText.setText(getResources().getString(R.string.off));
            recStatusText.setTextColor(getResources().getColor(R.color.left_drawer_red));
            recDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
        }

        if (AppSettings.getInstance().isShakeEnabled()) {
            shakeStatusText.setText(getResources().getString(R.string.on));
            shakeStatusText.setTextColor(getResources().getColor(R.color.left_drawer_green));
            shakeDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
        } else {
            shakeStatusText.setText(getResources().getString(R.string.off));
            shakeStatusText.setTextColor(getResources().getColor(R.color.left_drawer_red));
            shakeDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    /**
     * Each sidebar row flips its saved setting and updates its label, colour and dot. The
     * recording row also updates the big record button so both views agree.
     */
    View.OnClickListener sidebarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ll_sidebar_recbutton) {
                if (AppSettings.getInstance().isRecordingEnabled()) {
                    AppSettings.getInstance().setRecordingEnabled(false);
                    recordButton.setImageResource(R.drawable.off);
                    recStatusText.setText(getResources().getString(R.string.off));
                    recStatusText.setTextColor(getResources().getColor(R.color.left_drawer_red));
                    recDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
                } else {
                    AppSettings.getInstance().setRecordingEnabled(true);
                    recordButton.setImageResource(R.drawable.on);
                    recStatusText.setText(getResources().getString(R.string.on));
                    recStatusText.setTextColor(getResources().getColor(R.color.left_drawer_green));
                    recDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
                }

            } else if (v.getId() == R.id.ll_sidebar_shake_button) {
                if (AppSettings.getInstance().isShakeEnabled()) {
                    AppSettings.getInstance().setShakeEnabled(false);
                    shakeStatusText.setText(getResources().getString(R.string.off));
                    shakeStatusText.setTextColor(getResources().getColor(R.color.left_drawer_red));
                    shakeDot.setBackgroundResource(R.drawable.left_drawer_red_dot);
                } else {
                    AppSettings.getInstance().setShakeEnabled(true);
                    shakeStatusText.setText(getResources().getString(R.string.on));
                    shakeStatusText.setTextColor(getResources().getColor(R.color.left_drawer_green));
                    shakeDot.setBackgroundResource(R.drawable.left_drawer_green_dot);
                }
            }
        }
    };

    /**
     * Search, drawer and select-all are ignored while the player panel is open. Select-all works
     * only on recording tabs. The big button flips the recording setting and pulses; the drawer
     * labels catch up the next time the drawer opens.
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.search_button) {
                if (isPanelOpen) return;
                toggleSearchBar(true);
            } else if (v.getId() == R.id.drawer_button) {
                if (isPanelOpen) return;
                toggleDrawer();
            } else if (v.getId() == R.id.select_all_button) {
                if (isPanelOpen) return;
                int current_page = currentTab;
                if (current_page == 0 || current_page == 1) {
                    RecordingListFragment current = pagerAdapter.getPageFragment(pager, current_page);
                    if (current != null) {
                        current.queueRecordings();
                    }
                }
            } else if (v.getId() == R.id.big_button) {
                if (AppSettings.getInstance().isRecordingEnabled()) {
                    AppSettings.getInstance().setRecordingEnabled(false);
                    recordButton.setImageResource(R.drawable.off);
                    YoYo.with(Techniques.Pulse)
                            .duration(pulseDurationMs).interpolate(new AccelerateInterpolator())
                            .playOn(recordButton);

                } else {
                    AppSettings.getInstance().setRecordingEnabled(true);
                    recordButton.setImageResource(R.drawable.on);
                    YoYo.with(Techniques.Pulse)
                            .duration(pulseDurationMs).interpolate(new AccelerateInterpolator())
                            .playOn(recordButton);
                }
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The search bar is closed before currentTab changes, so the filter that gets cleared belongs
     * to the page being left.
     */
    @Override
    public void onPageSelected(int page_no) {
        Log.i("CallRecorder", "Current page:" + page_no);
        if (isLongpressMenuOpen) {
            closeLongpressMenu(0, 0, 0);
        }

        toggleSearchBar(false);

        currentTab = page_no;
    }

    /**
     * Syncs the drawer toggle with the drawer's state once the activity's state has been restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

}
