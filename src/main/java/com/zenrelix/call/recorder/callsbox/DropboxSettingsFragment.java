/*
 * Shows and edits the Dropbox sync settings: linking and unlinking the account, making it the
 * default cloud provider, and toggles for leaving a copy, auto sync, favorites-only sync and Wi-Fi
 * only. onCreateView binds every widget to two shared listeners. loadPreferences then copies
 * stored values into fields, and updateViews pushes those fields into the widgets. Checkbox
 * changes go through savePreference, which writes to default SharedPreferences or AppSettings
 * according to a numeric setting code. Linking spans two calls: the link button starts the OAuth
 * flow and sets pendingLink, and the next onResume reads the returned token, stores it and marks
 * the account linked.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import prefs.EditorUtil;

public class DropboxSettingsFragment extends Fragment implements RecordingStateListener, FragmentFilter {
    private View rootView = null;
    Context appContext = null;
    private Button linkButton = null;
    private Button unlinkButton = null;
    private Button defaultProviderButton = null;
    CheckBox leaveCopyCheck = null;
    CheckBox autoSyncCheck = null;
    CheckBox syncFavoritesCheck = null;
    CheckBox wifiOnlyCheck = null;
    DbxClientV2 dropboxClient = null;
    TextView defaultProviderText = null;
    LinearLayout linkHolder = null;


    /**
     * autoSync, leaveCopy and optionType change only in loadPreferences, so a checkbox click does
     * not update them until the next reload. linked is also set directly by the unlink branch.
     */
    boolean linked = false;
    boolean autoSync = false;
    boolean leaveCopy = false;
    /**
     * Set when the OAuth flow starts, so that the following onResume knows to collect the token.
     * onResume clears it before reading, so one link click collects a token at most once.
     */
    private boolean pendingLink = false;

    /**
     * Holds AppConstants.DROPBOX_OPTION_ALL or DROPBOX_OPTION_FAVORITES as stored under
     * PREF_DROPBOX_OPTION_TYPE.
     */
    int optionType;
    int providerState;

    /**
     * Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not only this
     * fragment. An IllegalStateException from the pop is swallowed, so the tap then does nothing.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            FragmentManager fm = getFragmentManager();

            try {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            } catch (IllegalStateException ilex) {
                // silently catch
            }
        }
    };

    /**
     * Chooses the branch by view id. Codes 1 and 5 re-read their own box inside savePreference, so
     * the 0 passed there is ignored. The favorites box stores DROPBOX_OPTION_FAVORITES when
     * checked and DROPBOX_OPTION_ALL otherwise. Wi-Fi only skips SharedPreferences and goes
     * straight to AppSettings. setChecked in updateViews also fires this listener whenever a box's
     * state changes, which writes back the value just loaded.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.getId() == R.id.dropbox_copy_check) {
                savePreference(1, 0);
            } else if(compoundButton.getId() == R.id.auto_sync_check) {
                savePreference(5, 0);
            } else if(compoundButton.getId() == R.id.wifi_only_check_dropbox) {
                AppSettings.getSettings().setDropboxWifiOnly(isChecked);
            } else if(compoundButton.getId() == R.id.dropbox_sync_favorites) {
                if(syncFavoritesCheck.isChecked()) {
                    savePreference(2, AppConstants.DROPBOX_OPTION_FAVORITES);

                } else {
                    savePreference(2, AppConstants.DROPBOX_OPTION_ALL);
                }
            }

        }
    };


    /**
     * Missing keys give false for both booleans and DROPBOX_OPTION_ALL for the option type. This
     * must run before updateViews, which only reflects these fields.
     */
    private void loadPreferences() {
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        linked = AppSettings.getSettings().isDropboxLinked();
        autoSync = app_preferences.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        leaveCopy = app_preferences.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
        optionType = app_preferences.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_ALL);
        providerState = AppSettings.getSettings().getDropboxProviderState();
    }

    /**
     * Every sync option and the default-provider button are enabled only while linked. The link
     * holder and the unlink button swap visibility, so exactly one of them is shown.
     */
    private void updateViews() {
        autoSyncCheck.setChecked(autoSync);
        autoSyncCheck.setEnabled(linked);
        wifiOnlyCheck.setChecked(AppSettings.getSettings().isDropboxWifiOnly());
        wifiOnlyCheck.setEnabled(linked);
        leaveCopyCheck.setEnabled(linked);
        leaveCopyCheck.setChecked(leaveCopy);
        syncFavoritesCheck.setEnabled(linked);

        // Only an exact DROPBOX_OPTION_FAVORITES checks the box; any other stored value leaves it
        // unchecked.
        if (optionType == AppConstants.DROPBOX_OPTION_FAVORITES) {
            syncFavoritesCheck.setChecked(true);
        } else {
            syncFavoritesCheck.setChecked(false);
        }

        linkButton.setEnabled(!linked);
        unlinkButton.setEnabled(linked);
        defaultProviderButton.setEnabled(linked);

        if(linked) {
            linkHolder.setVisibility(View.GONE);
            unlinkButton.setVisibility(View.VISIBLE);
        } else {
            linkHolder.setVisibility(View.VISIBLE);
            unlinkButton.setVisibility(View.GONE);
        }

        if(AppSettings.getSettings().getDropboxProviderState() == AppConstants.CLOUD_DROPBOX) {
            updateDefaultProvider(true);
        } else {
            updateDefaultProvider(false);
        }
    }




    /**
     * Opens the tape QueueFile named queue-file in the app files directory, empties it and closes
     * it. An IOException is only printed, so linking or unlinking goes on even if clearing fails.
     */
    private void clearQueueFile() {
        try {
            File file = new File(getActivity().getFilesDir(), "queue-file");
            com.squareup.tape.QueueFile queue = new com.squareup.tape.QueueFile(file);
            queue.clear();
            queue.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * setting picks what is saved: 1 leave copy, 2 sync selection, 3 linked flag, 5 auto sync.
     * value is read only for 2; any other number does nothing.
     */
    private void savePreference(int setting, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor prefEditor = prefs.edit();

        if (setting == 1) {
            prefEditor.putBoolean("PREF_DROPBOX_LEAVE_COPY", leaveCopyCheck.isChecked());
            EditorUtil.save(prefEditor);

        } else if (setting == 2) {
            prefEditor.putInt("PREF_DROPBOX_OPTION_TYPE", value);
            EditorUtil.save(prefEditor);

        } else if (setting == 3) {
            // Code 3 persists the linked field rather than a checkbox, so callers must set linked,
            // or reload it, before calling. The same flag is passed to
            // CloudStartJobUtil.updateJob.
            AppSettings.getSettings().setDropboxLinked(linked);
            CloudStartJobUtil.updateJob(appContext, linked);


        } else if (setting == 5) {
            // This local shadows the field of the same name. The job update follows the box's
            // current state, not the loaded snapshot.
            boolean autoSync = autoSyncCheck.isChecked();
            prefEditor.putBoolean("PREF_DROPBOX_AUTO_SYNC", autoSync);
            EditorUtil.save(prefEditor);
            // Update the Job
            CloudStartJobUtil.updateJob(appContext, autoSync);
        }
    }




    /**
     * Link clears queued work and starts the Dropbox OAuth flow. pendingLink is set even when an
     * IllegalStateException was swallowed, so the next onResume still looks for a token.
     * Default-provider toggles the stored state between CLOUD_DROPBOX and CLOUD_GDRIVE, redraws
     * the button, and resets the sync-pending flag, user id and email. Unlink clears the queue and
     * the token, persists linked=false through code 3, then reloads and redraws.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_link:

                    try {
                        clearQueueFile();
                        Auth.startOAuth2Authentication(CallRecorderApp.getAppContext(), "YOUR_DROPBOX_APP_KEY");
                    } catch (IllegalStateException ilex) {

                    }
                    pendingLink = true;
                    break;

                case R.id.btn_default_provider:
                    if(AppSettings.getSettings().getDropboxProviderState() == AppConstants.CLOUD_DROPBOX) {
                        updateDefaultProvider(false);
                        AppSettings.getSettings().setDropboxProviderState(AppConstants.CLOUD_GDRIVE);

                    } else {
                        AppSettings.getSettings().setDropboxProviderState(AppConstants.CLOUD_DROPBOX);
                        updateDefaultProvider(true);

                    }
                    AppSettings.getSettings().setDropboxSyncPending(false);
                    AppSettings.getSettings().setDropboxUserId("");
                    AppSettings.getSettings().setDropboxEmail("");
                    break;

                case R.id.btn_unlink:
                    clearQueueFile();
                    AppSettings.getSettings().setDropboxToken("");
                    linked = false;
                    savePreference(3, 0);
                    // This runs after code 3 has written false, so the reload reads the unlinked
                    // state back from AppSettings.
                    loadPreferences();
                    updateViews();
                    break;
            }
        }
    };

    /**
     * Changes only the description text and the button's look and label. Callers store the
     * provider state themselves.
     */
    private void updateDefaultProvider(boolean isDefault) {
        if(isDefault) {
            defaultProviderText.setText(R.string.default_desc_dropbox);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_green);
            defaultProviderButton.setText(R.string.default_cloud_provider);
        } else {
            defaultProviderText.setText(R.string.default_desc_not_dropbox);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_gray);
            defaultProviderButton.setText(R.string.set_default_provider);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The status bar is recolored only when an activity is present and not finishing.
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.left_drawer_red));
        }

        appContext = getActivity().getApplicationContext();
        // With a null parent, the layout params declared on the root view are not applied.
        rootView = inflater.inflate(R.layout.dropbox_settings, null);
        RelativeLayout titlebar = (RelativeLayout) rootView.findViewById(R.id.header_holder);
        titlebar.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));

        RelativeLayout back = (RelativeLayout) rootView.findViewById(R.id.ll_title);
        back.setOnClickListener(backClickListener);

        linkButton = (Button) rootView.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(buttonClickListener);

        defaultProviderText = (TextView) rootView.findViewById(R.id.txt_default_provider);

        unlinkButton = (Button) rootView.findViewById(R.id.btn_unlink);
        unlinkButton.setOnClickListener(buttonClickListener);

        defaultProviderButton = (Button) rootView.findViewById(R.id.btn_default_provider);
        defaultProviderButton.setOnClickListener(buttonClickListener);

        leaveCopyCheck = (CheckBox) rootView.findViewById(R.id.dropbox_copy_check);
        leaveCopyCheck.setOnCheckedChangeListener(checkChangeListener);

        autoSyncCheck = (CheckBox) rootView.findViewById(R.id.auto_sync_check);
        autoSyncCheck.setOnCheckedChangeListener(checkChangeListener);

        syncFavoritesCheck = (CheckBox) rootView.findViewById(R.id.dropbox_sync_favorites);
        syncFavoritesCheck.setOnCheckedChangeListener(checkChangeListener);

        wifiOnlyCheck = (CheckBox) rootView.findViewById(R.id.wifi_only_check_dropbox);
        wifiOnlyCheck.setOnCheckedChangeListener(checkChangeListener);

        linkHolder= (LinearLayout) rootView.findViewById(R.id.btn_link_holder);
        // Every widget must be bound before updateViews, because it touches each one.
        loadPreferences();
        updateViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving this screen asks ActivityTracker to show an ad.
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored token rebuilds the API client on each resume. Any failure is only printed and
        // leaves dropboxClient as it was.
        try {
            String token = AppSettings.getSettings().getDropboxToken();
            if(token != null && token.length() > 0) {
                ApiClientHolder.initClient(token);
                dropboxClient = ApiClientHolder.getClient();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs only after a link click. If Auth.getOAuth2Token returns null or an empty string,
        // nothing is stored and the link state stays as it was. A valid token makes Dropbox the
        // default provider, stores the token, marks the account linked, and resets sync-pending,
        // user id and email.
        if (pendingLink) {
            pendingLink = false;
            String token = Auth.getOAuth2Token();
            if(token != null && token.length() > 0) {
                AppSettings.getSettings().setDropboxProviderState(AppConstants.CLOUD_DROPBOX);
                AppSettings.getSettings().setDropboxToken(token);
                AppSettings.getSettings().setDropboxLinked(true);
                AppSettings.getSettings().setDropboxSyncPending(false);
                AppSettings.getSettings().setDropboxUserId("");
                AppSettings.getSettings().setDropboxEmail("");
            }
        }
        // Reloading first means code 3 writes back the linked value just read from AppSettings and
        // refreshes the job with it.
        loadPreferences();
        // Always save the linked state
        savePreference(3, 0);
        updateViews();

    }

    /**
     * Matches any instance of this class, regardless of its state.
     */
    @Override
    public boolean matches(Fragment f) {
        return f instanceof DropboxSettingsFragment;
    }

    /**
     * Recording status events are accepted but ignored on this screen.
     */
    @Override
    public void onRecordingStatus(int callState, int isRecording, int directCall) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
