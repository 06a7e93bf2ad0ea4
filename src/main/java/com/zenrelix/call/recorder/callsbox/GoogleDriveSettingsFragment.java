/*
 * Settings screen that links a Google account for Drive sync and edits the sync options.
 * onCreateView builds a sign-in client with the drive.file scope, attaches the listeners, and
 * registers a local broadcast receiver. It then runs loadPrefs, which copies stored state into
 * fields, and refreshUi, which pushes those fields to the views. Linking launches the sign-in
 * intent with request code 1666, and onActivityResult sends the outcome to onSignedIn or
 * onSignInFailed; unlinking signs out and then revokes access. Option changes go through
 * applyOption, which saves the value and updates the cloud sync job.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;

import prefs.EditorUtil;
import com.squareup.tape.QueueFile;

public class GoogleDriveSettingsFragment extends Fragment implements RecordingStateListener, FragmentFilter{

    /**
     * Built once in onCreateView and left null if building throws; signOut checks for null before
     * use.
     */
    private GoogleSignInClient signInClient;

    CheckBox autoSyncCheck;
    CheckBox favoritesSyncCheck;
    CheckBox wifiOnlyCheck;
    Context context;
    LinearLayout linkHolder;
    /**
     * Holds GDRIVE_OPTION_ALL or GDRIVE_OPTION_FAVORITES, mirroring PREF_GDRIVE_OPTION_TYPE.
     */
    int optionType;
    TextView defaultProviderText;
    int providerType;
    /**
     * Lets FragmentFilter callers recognise this screen by its type.
     */
    @Override
    public boolean matches(Fragment fragment) {
        return fragment instanceof GoogleDriveSettingsFragment;
    }

    private View rootView = null;
    private Button linkButton = null;
    private Button unlinkButton = null;
    /**
     * Weak handler around this fragment, passed to the broadcast receiver registered in
     * onCreateView.
     */
    private Handler handler = new WeakHandler(this);
    private ContactsReceiver syncReceiver = null;
    private Button defaultProviderButton = null;
    /**
     * In-memory linked state; applyOption(3, …) writes it to AppSettings, so it must be set before
     * that call.
     */
    boolean signedIn = false;
    /**
     * Mirrors PREF_GDRIVE_AUTO_SYNC.
     */
    boolean autoSync = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Pops the whole back stack (null name with POP_BACK_STACK_INCLUSIVE); the
     * IllegalStateException that popBackStack can throw once state is saved is ignored.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
               try {
                   fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
               }
               catch (IllegalStateException e) {
               }
            }
        }
    };

    /**
     * One listener serves all three checkboxes, dispatched by view id. It is attached before
     * refreshUi runs, so each setChecked there that changes a box calls back here and writes the
     * loaded value again.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.auto_sync_check) {
            // isChecked is not passed on; applyOption reads autoSyncCheck itself.
            applyOption(5, 0);
        } else if (compoundButton.getId() == R.id.wifi_only_check_gdrive) {
            // Wi-Fi-only goes straight to AppSettings, bypassing applyOption and the sync job.
            AppSettings.getInstance().setGdriveWifiOnly(isChecked);
        } else if (compoundButton.getId() == R.id.gdrive_sync_favorites) {
            // Checked stores FAVORITES and unchecked stores ALL, in both optionType and
            // preferences.
            if (favoritesSyncCheck.isChecked()){
                applyOption(2, AppConstants.GDRIVE_OPTION_FAVORITES);
            } else {
                applyOption(2, AppConstants.GDRIVE_OPTION_ALL);
            }
        }
    }
    };


    /**
     * When sign-out completes, onSignOutComplete goes on to revoke access; with no client nothing
     * happens.
     */
    private void signOut(){
        if (signInClient != null) {
            signInClient.signOut()
                    .addOnCompleteListener(task -> onSignOutComplete(task));
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Switches between Drive and Dropbox as the provider, then resets the
                // sync-initialized flag, token and folder id so no sync state from the previous
                // provider is kept.
                case R.id.btn_default_provider:
                    if (AppSettings.getInstance().getCloudProvider() == AppConstants.CLOUD_GDRIVE) {
                        updateProviderUi(false);
                        AppSettings.getInstance().setCloudProvider(AppConstants.CLOUD_DROPBOX);
                    } else {
                        AppSettings.getInstance().setCloudProvider(AppConstants.CLOUD_GDRIVE);
                        updateProviderUi(true);
                    }
                    AppSettings.getInstance().setCloudSyncInitialized(false);
                    AppSettings.getInstance().setCloudSyncToken("");
                    AppSettings.getInstance().setCloudFolderId("");
                    break;
                case R.id.btn_link:
                    // The gdrive queue file is emptied before both linking and unlinking, dropping
                    // items queued under the previous link state.
                    clearQueueFile();
                    startActivityForResult(signInClient.getSignInIntent(), 1666);
                    break;
                case R.id.btn_unlink:
                    clearQueueFile();
                    // signedIn becomes false at once, without waiting for sign-out to finish, and
                    // applyOption(3, 0) saves it and updates the job.
                    signOut();
                    signedIn = false;
                    applyOption(3, 0);
                    refreshUi();
                    break;
            }
        }
    };

    /**
     * True shows Drive as the default provider with a green button; false shows the other text
     * with a gray set-default button.
     */
    private void updateProviderUi(boolean isDefault) {

        if (isDefault) {
            defaultProviderText.setText(R.string.default_desc_gdrive);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_green);
            defaultProviderButton.setText(R.string.default_cloud_provider);
        } else {
            defaultProviderText.setText(R.string.default_desc_not_gdrive);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_gray);
            defaultProviderButton.setText(R.string.set_default_provider);
        }
    }


    /**
     * The linked flag and provider come from AppSettings; auto-sync (default false) and option
     * type (default ALL) come from default preferences.
     */
    private void loadPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        signedIn = AppSettings.getInstance().isGdriveLinked();
        autoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        optionType = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.GDRIVE_OPTION_ALL);
        providerType = AppSettings.getInstance().getCloudProvider();
    }

    /**
     * Reads the account from the result intent asynchronously; success and failure are handled
     * later in onSignedIn and onSignInFailed.
     */
    private void handleSignInResult(Intent completedTask) {


       GoogleSignIn.getSignedInAccountFromIntent(completedTask)
                .addOnSuccessListener(googleAccount -> onSignedIn(googleAccount))
                .addOnFailureListener(e -> onSignInFailed(e));

    }

    /**
     * Each sync control is enabled only while signed in, and the link holder and unlink button
     * swap visibility. The provider text follows AppSettings, not the providerType field.
     */
    private void refreshUi() {
        autoSyncCheck.setChecked(autoSync);
        autoSyncCheck.setEnabled(signedIn);

        wifiOnlyCheck.setChecked(AppSettings.getInstance().isGdriveWifiOnly());
        wifiOnlyCheck.setEnabled(signedIn);

        favoritesSyncCheck.setEnabled(signedIn);
        if (optionType == AppConstants.GDRIVE_OPTION_FAVORITES) {
            favoritesSyncCheck.setChecked(true);
        } else {
            favoritesSyncCheck.setChecked(false);
        }

        linkButton.setEnabled(!signedIn);
        unlinkButton.setEnabled(signedIn);
        defaultProviderButton.setEnabled(signedIn);

        if (signedIn) {
            linkHolder.setVisibility(View.GONE);
            unlinkButton.setVisibility(View.VISIBLE);
        } else {
            linkHolder.setVisibility(View.VISIBLE);
            unlinkButton.setVisibility(View.GONE);
        }

        int providerType = AppSettings.getInstance().getCloudProvider();
        if (providerType == AppConstants.CLOUD_GDRIVE) {
            updateProviderUi(true);
        }
        else {
            updateProviderUi(false);
        }
    }

    /**
     * A successful link makes Drive the provider, resets sync-initialized, token and folder id,
     * and then applyOption(3, 0) saves the linked state and updates the job.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        // The account email is logged only when DebugFlags.DEBUG is set.
        if (DebugFlags.DEBUG) Log.d("GoogleDriveFragment", "Signed in as " + googleAccount.getEmail());

        signedIn = true;
        AppSettings.getInstance().setCloudProvider(AppConstants.CLOUD_GDRIVE);
        AppSettings.getInstance().setCloudSyncInitialized(false);
        AppSettings.getInstance().setCloudSyncToken("");
        AppSettings.getInstance().setCloudFolderId("");

        applyOption(3, 0);

        refreshUi();
    }

    /**
     * Leaves the screen unlinked and updates the job the same way as a non-OK sign-in result.
     */
    private void onSignInFailed(Exception e) {
        Log.e("GoogleDriveFragment", "Unable to sign in: " + e.getMessage());
        signedIn = false;
        applyOption(3, 0);
        refreshUi();
    }

    private static void onRevokeComplete(Task<Void> task) {
        if (DebugFlags.DEBUG) Log.d("GoogleDriveFragment", "unlink - revokeAccess complete");
    }

    /**
     * Revoking starts only after sign-out has completed.
     */
    private void onSignOutComplete(Task<Void> task) {
        if (DebugFlags.DEBUG) Log.d("GoogleDriveFragment", "unlink - signOut complete");
        signInClient.revokeAccess()
                .addOnCompleteListener(revokeTask -> GoogleDriveSettingsFragment.onRevokeComplete(revokeTask));
    }

    /**
     * Opens the tape queue file "queue-file-gdrive" in the app's files directory, removes every
     * entry and closes it; an IOException is printed and ignored. getActivity must be non-null
     * here.
     */
    private void clearQueueFile() {
        try {
            File queueFileDef = new File(getActivity().getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(queueFileDef);
            queueFile.clear();
            queueFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // opType: 2 = sync option type, 3 = linked state, 5 = auto sync
    private void applyOption(int opType, int opValue) {
        // opValue is used only for opType 2. Type 3 reads signedIn and type 5 reads the checkbox;
        // other values have no effect. Example: unchecking favorites calls applyOption(2,
        // GDRIVE_OPTION_ALL), which stores ALL in the field and in preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (opType == 2) {
            optionType = opValue;
            editor.putInt("PREF_GDRIVE_OPTION_TYPE", optionType);
            EditorUtil.save(editor);
        }
        else if (opType == 3) {
            // Linking drives the sync job through signedIn here; the auto-sync branch drives the
            // same call through autoSync.
            AppSettings.getInstance().setGdriveLinked(signedIn);
            CloudStartJobUtil.updateJob(context, signedIn);
        }
        else if (opType == 5) {
            autoSync = autoSyncCheck.isChecked();
            editor.putBoolean("PREF_GDRIVE_AUTO_SYNC", autoSync);
            EditorUtil.save(editor);
            CloudStartJobUtil.updateJob(context, autoSync);
        }
    }

    /**
     * Only request 1666 is handled; a cancelled result or missing data counts as a failed link.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1666) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInResult(data);
            } else {
                signedIn = false;
                applyOption(3, 0);
                refreshUi();
            }
        }
    }

    /**
     * The status bar is coloured only when the activity exists and is not finishing; the
     * application context taken next serves preferences and the broadcast manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.left_drawer_red));
        }
        // The application context outlives the view and is used again in onDestroyView to
        // unregister the receiver.
        context = getActivity().getApplicationContext();


        try {
            if (signInClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
                signInClient = GoogleSignIn.getClient(context, gso);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        rootView = inflater.inflate(R.layout.googledrive_settings,
                null);

        RelativeLayout headerHolder = (RelativeLayout) rootView.findViewById(R.id.header_holder);
        headerHolder.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));

        favoritesSyncCheck = (CheckBox) rootView.findViewById(R.id.gdrive_sync_favorites);
        favoritesSyncCheck.setOnCheckedChangeListener(checkedListener);


        wifiOnlyCheck = (CheckBox) rootView.findViewById(R.id.wifi_only_check_gdrive);
        wifiOnlyCheck.setOnCheckedChangeListener(checkedListener);
        defaultProviderText = (TextView) rootView.findViewById(R.id.txt_default_provider);

        linkHolder = (LinearLayout) rootView.findViewById(R.id.btn_link_holder);

        defaultProviderButton = (Button) rootView.findViewById(R.id.btn_default_provider);
        defaultProviderButton.setOnClickListener(buttonClickListener);

        RelativeLayout titleLayout = (RelativeLayout) rootView.findViewById(R.id.ll_title);
        titleLayout.setOnClickListener(titleClickListener);

        linkButton = (Button) rootView.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(buttonClickListener);

        unlinkButton = (Button) rootView.findViewById(R.id.btn_unlink);
        unlinkButton.setOnClickListener(buttonClickListener);

        autoSyncCheck = (CheckBox) rootView.findViewById(R.id.auto_sync_check);
        autoSyncCheck.setOnCheckedChangeListener(checkedListener);

        // Registered for purchaseIntent; onDestroyView must unregister it.
        syncReceiver = new ContactsReceiver(handler);
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver,
                new IntentFilter(AppConstants.purchaseIntent));
        // Listeners are attached before this, so refreshUi's setChecked calls reach
        // checkedListener.
        loadPrefs();
        refreshUi();
        return rootView;
    }

    @Override
    public void onRecordingStatus(int event, int status, int callDuration) {

    }

    /**
     * Unregisters the receiver added in onCreateView, then asks ActivityTracker to show an ad.
     */
    @Override
    public void onDestroyView()
    {

        super.onDestroyView();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
