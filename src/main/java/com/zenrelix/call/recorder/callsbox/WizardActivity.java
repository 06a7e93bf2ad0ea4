/*
 * Runs a four-page setup wizard in a ViewPager2 whose swiping is disabled, so pages change only
 * through the buttons and code here. Next moves through a fixed sequence. Page 0 advances
 * directly. Page 1 asks for runtime permissions through Dexter. Page 2 needs the overlay
 * permission. Page 3 broadcasts a sync status of 999 and opens CallRecorder. For the overlay
 * permission it opens the system settings and polls with a countdown timer, and onResume also
 * jumps to page 3 after the trip to settings. currentPage is shared by the button handlers, the
 * Dexter callbacks and the page-change callback. Pager fragments adjust the buttons through
 * onResult.
 */
package com.zenrelix.call.recorder.callsbox;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.calldorado.Calldorado;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.List;

/*
* An activity that displays the wizard's pages to the user. Handles the user's input and navigates between the pages of the wizard.
* */
public class WizardActivity extends AppCompatActivity
        implements TripleCallback, PermissionCallback, RecordingStateListener
{
    private static String logTag = "WizardActivity";
    Button backButton;
    Button skipButton;
    Button acceptButton;
    RecordingsPagerAdapter pagerAdapter;
    ViewPager2 viewPager;
    /**
     * Not read anywhere in this class.
     */
    public static int delayMs = 550;
    /**
     * Request code CallRecorder starts the wizard under; apart from its other codes 770-772.
     */
    public static int wizardRequest = 773;
    private Handler callbackHandler = new WeakHandler(this);
    /**
     * Mirrors the pager position. Handlers pre-increment it before calling setCurrentItem, and
     * onPageSelected then writes the same value back.
     */
    private int currentPage = 0;
    private final Handler uiHandler = new Handler();

    private boolean overlayCheckPending = false;
    /**
     * Set when the user is sent to the overlay settings. onResume then broadcasts the sync status
     * and moves to page 3.
     */
    private boolean returnFromSettings = false;
    /**
     * Clearing this stops the overlay polling timer on its next tick.
     */
    private boolean overlayCheckRunning = false;
    private boolean pendingStart = false;

    /**
     * button1, button2 and button3 act as back, skip and next/accept.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.button1)
            {
                goPreviousPage();
            }
            else if (id == R.id.button2)
            {
                skipToPage();
            }
            else if (id == R.id.button3)
            {
                onNextClicked();
            }
        }
    };

    /**
     * The pre-decrement updates currentPage before the pager's callback fires. On page 0 nothing
     * happens.
     */
    private void goPreviousPage()
    {
        if (currentPage > 0)
        {
            viewPager.setCurrentItem(--currentPage);
        }
    }

    /**
     * Skip only acts on page 3, where it returns to the overlay page (2). On other pages it does
     * nothing.
     */
    private void skipToPage()
    {
        if (currentPage==3)
        {
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Asks for five permissions in one Dexter batch. From Android 13 (TIRAMISU) the set includes
     * POST_NOTIFICATIONS. Below it, WRITE_EXTERNAL_STORAGE is used instead. When every permission
     * is granted the wizard advances. Otherwise a rationale dialog names the first denied
     * permission. The boolean return is always true and callers ignore it.
     */
    private boolean requestPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    // Advances to the overlay page. The dialog is the only denial
                                    // path, and its onPermissionRetry calls this method again.
                                    viewPager.setCurrentItem(++currentPage);
                                }
                                else
                                {
                                    openRecorder();
                                }

                            } else {
                                // Only the first denied permission is shown, even if several were
                                // refused. This list is non-empty here because not all permissions
                                // were granted.
                                showPermissionDeniedDialog(report.getDeniedPermissionResponses().get(0).getPermissionName());
                            }
                        }
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                            // No custom rationale is shown first. The request simply continues, so
                            // the system prompt appears again.
                            token.continuePermissionRequest();
                        }
                    }).onSameThread().check();
        }
        else
        {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                // Below Marshmallow (M) the overlay page is skipped and the
                                // recorder opens straight away. On M and above the wizard moves to
                                // the overlay page.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    viewPager.setCurrentItem(++currentPage);
                                }
                                else
                                {
                                    openRecorder();
                                }

                            } else {
                                showPermissionDeniedDialog(report.getDeniedPermissionResponses().get(0).getPermissionName());
                            }
                        }
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).onSameThread().check();
        }
        return true;
    }

    /**
     * Next drives the wizard by page. For example, on page 1 the click only starts the permission
     * request, and the page advance happens later inside the Dexter callback once everything is
     * granted.
     */
    private void onNextClicked()
    {
        if (currentPage==0)
        {
            viewPager.setCurrentItem(++currentPage);
        }
        else if (currentPage==1)
        {
            requestPermissions();
        }
        else if (currentPage==2)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Without the overlay permission the user is sent to settings and the page stays
                // at 2. With it already granted, the wizard moves straight to page 3.
                if (!Settings.canDrawOverlays(this))
                {
                    returnFromSettings = true;
                    requestOverlayPermission();
                }
                else
                {
                    viewPager.setCurrentItem(++currentPage);
                }

            }
            else
            {
                viewPager.setCurrentItem(++currentPage);
            }
        }
        else if (currentPage==3)
        {
            // Finishing stops any running overlay poll. It also sends the 999 broadcast that
            // WizardOverlayActivity listens for, before the recorder opens and this activity
            // closes.
            overlayCheckRunning = false;
            pendingStart = false;
            sendSyncStatusBroadcast();
            openRecorder();
            finish();
        }
    }

    /*
     * Show Recorder Activity
     * */
    private void openRecorder()
    {
        // On versions above S_V2 (API 32), that is Android 13 and later, the notification channels
        // are created before the recorder starts.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
        {
            NotificationChannelHelper.create(this).setupAllChannels();
        }

        Intent intent = new Intent(this, CallRecorder.class);
        // With CLEAR_TOP, if CallRecorder already exists in the task, the activities above it are
        // cleared instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Uses 999 for both the sync_status and index extras as a marker value rather than a real sync
     * state or list index.
     */
    private void sendSyncStatusBroadcast() {
        Intent oIntent = new Intent(AppConstants.ACTION_SYNC_STATUS);
        oIntent.putExtra("sync_status", 999);
        oIntent.putExtra("index", 999);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(oIntent);
    }

    /**
     * Starts this wizard with page=3. REORDER_TO_FRONT brings an existing instance forward instead
     * of creating a new one. In that case onCreate does not run, and onResume's returnFromSettings
     * branch selects page 3.
     */
    private void showWizardEnd()
    {
        Log.i(logTag, "showWizardEnd()");
        Intent intent = new Intent(this, WizardActivity.class);
        intent.putExtra("page", 3);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    private void requestOverlayPermission()
    {
        // The package: URI points the settings screen at this app's own overlay permission.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + this.getPackageName()));
        try
        {
            // The grant is detected by startOverlayCheck's polling and by onResume, not through
            // this request code.
            startActivityForResult(intent,0);
        }
        catch (ActivityNotFoundException e)
        {
            // Fallback when nothing handles the settings intent directly. NEW_TASK is added before
            // the chooser is started.
            Intent chooser = Intent.createChooser(intent, "");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        }

        // Polling starts whichever path launched the settings screen.
        startOverlayCheck();
    }

    /**
     * Text and visibility are reset on every call, then overridden per page. The enabled state is
     * only set on pages 0 and 2, so pages 1 and 3 keep whatever was set last, including by
     * onResult.
     */
    private void updateButtons()
    {
        backButton.setText(getResources().getString(R.string.back));
        skipButton.setText(getResources().getString(R.string.skip));
        acceptButton.setText(getResources().getString(R.string.accept));
        backButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        acceptButton.setVisibility(View.VISIBLE);

        if (currentPage==0)
        {
            backButton.setText(getResources().getString(R.string.cancel));
            backButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            acceptButton.setText(getResources().getString(R.string.accept));
            // Off until WizardPage1Fragment reports both terms boxes ticked.
            acceptButton.setEnabled(false);
        }
        else if (currentPage==1)
        {
            backButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            acceptButton.setText(getResources().getString(R.string.title_continue));
        }
        else if (currentPage==2)
        {
            backButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            acceptButton.setEnabled(true);
            acceptButton.setText(getResources().getString(R.string.title_continue));
        }

        if (currentPage == 3)
        {
            backButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            acceptButton.setText(getResources().getString(R.string.finish));
        }


    }

    /**
     * Polls every 500 ms for at most 100 000 ms, which is up to 200 ticks. The first tick that
     * finds the overlay permission granted broadcasts the sync status and shows the wizard end.
     * When overlayCheckRunning is cleared elsewhere, the next tick cancels the timer. Below M the
     * ticks do nothing and the timer simply runs out.
     */
    public void startOverlayCheck()
    {
        overlayCheckRunning = true;
        overlayCheckPending = false;
        CountDownTimer countDownTimer = new CountDownTimer(100000, 500) {
            public void onTick(long millisUntilFinished)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (Settings.canDrawOverlays(WizardActivity.this))
                    {
                        // Cancelling inside onTick prevents further ticks, so showWizardEnd runs
                        // at most once per timer.
                        cancel();
                        sendSyncStatusBroadcast();
                        overlayCheckRunning = false;
                        Log.i(logTag, "checkOverlay(), true, calling wizardend page");
                        showWizardEnd();
                    }

                    if (!overlayCheckRunning)
                    {
                        cancel();
                    }
                }
            }

            public void onFinish()
            {
                cancel();
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onResult(CallItem cancel, CallItem back, CallItem accept) {
        if (cancel != null && currentPage==3)
        {
            backButton.setEnabled(cancel.enabled);
            backButton.setVisibility(cancel.level);
        }
        if (back != null)
        {
            skipButton.setEnabled(back.enabled);
            skipButton.setVisibility(back.level);
        }

        if (accept != null && currentPage!=2)
        {
            acceptButton.setEnabled(accept.enabled);
            acceptButton.setVisibility(accept.level);
            if (currentPage==3)
            {
                // On page 3 the back button's label depends on the accept button: permission_title
                // when accept is hidden, enable_permissions otherwise.
                if (accept.level == View.GONE)
                {
                    backButton.setText(R.string.permission_title);
                }
                else
                {
                    backButton.setText(R.string.enable_permissions);
                }
            }
        }
    }

    /**
     * Fires for every setCurrentItem, including those from onCreate and onResume, keeping
     * currentPage and the buttons in step with the pager.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position)
        {
            currentPage = position;
            updateButtons();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity_main);
        // A caller that started the wizard for a result sees RESULT_CANCELED unless a result is
        // set later.
        setResult(Activity.RESULT_CANCELED);
        // Called only to set up the AppSettings singleton with the application context. The
        // returned instance is discarded.
        AppSettings.getInstance(getApplicationContext());
        Calldorado.start(this);

        viewPager = findViewById(R.id.wizard_pager);
        viewPager.registerOnPageChangeCallback(pageChangeListener);

        pagerAdapter = new RecordingsPagerAdapter(this, getApplicationContext());
        viewPager.setAdapter(pagerAdapter);
        WormDotsIndicator indicator = findViewById(R.id.view_pager_indicator);

        // Disabling swipe keeps currentPage accurate, since the user cannot move the pager past
        // the button logic.
        viewPager.setUserInputEnabled(false);

        indicator.setViewPager2(viewPager);

        backButton = findViewById(R.id.button1);
        backButton.setOnClickListener(buttonClickListener);
        skipButton = findViewById(R.id.button2);
        skipButton.setOnClickListener(buttonClickListener);
        acceptButton = findViewById(R.id.button3);
        acceptButton.setOnClickListener(buttonClickListener);

        // Sets the page 0 button state before any page-change callback has run.
        updateButtons();

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // getInt returns 0 for a missing key. skip=1 opens the overlay page, hides the indicator
        // and returns early, so remote config is not initialised on that path. page=3 opens the
        // final page, and any other value stays on page 0.
        Bundle extras = getIntent().getExtras();
        if (extras!=null)
        {
            int skip = extras.getInt("skip");
            if (skip == 1)
            {
                viewPager.setCurrentItem(2);
                indicator.setVisibility(View.GONE);
                return;
            }
            else
            {
                int page = extras.getInt("page");
                if (page ==3)
                {
                    viewPager.setCurrentItem(page);
                }
            }

        }

        // initRemoteConfig returns at once after values have been applied, so later launches in
        // the same process do not fetch again.
        RemoteConfigHelper.getInstance().initRemoteConfig(getApplicationContext());

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "onResume()");
        // After the trip to the overlay settings, onResume broadcasts the sync status and moves to
        // page 3 without checking whether the permission was granted.
        if (returnFromSettings)
        {
            sendSyncStatusBroadcast();
        }

        if (returnFromSettings && viewPager != null)
        {
            viewPager.setCurrentItem(3);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRecordingStatus(int position, int status, int max) {

    }

    /*
 * Show Permission denied dialog
 */
    public void showPermissionDeniedDialog(String permissionName) {

        // Posted to the UI handler so the dialog is added on the main thread after the Dexter
        // callback returns. If the commit throws, for example after the activity state is saved,
        // the error is printed and no dialog is shown.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                PermissionRationaleDialog permissionDialog =
                        PermissionRationaleDialog.newInstance(permissionName);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(permissionDialog, "loading");
                try {
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Callbacks from the permission dialog: deny closes the wizard, and retry runs the whole
     * permission request again.
     */
    @Override
    public void onPermissionDenied() {
        finish();
    }

    @Override
    public void onPermissionRetry() {
        requestPermissions();
    }
}
