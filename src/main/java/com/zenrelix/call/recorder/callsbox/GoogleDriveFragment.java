/*
 * Settings screen for linking Google Drive backup. onCreateView builds a GoogleSignInClient, wires
 * the buttons and checkboxes, loads saved state and calls refreshUi. Linking launches the sign-in
 * intent under request code 1666; onActivityResult and the sign-in task callbacks set signedIn,
 * and applyOption(3) saves it to AppSettings and updates the cloud job before the screen is
 * redrawn. Unlinking clears the Drive queue file, signs out and then revokes access. Checkbox
 * changes go through applyOption to shared preferences, and the default-provider button switches
 * between Drive and Dropbox while clearing the stored Sprecord link.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import prefs.EditorUtil;
import com.squareup.tape.QueueFile;

public class GoogleDriveFragment extends Fragment implements RecordingStateListener,
                                                             FragmentPredicate
{
	private View rootView = null;
	private Button linkButton = null;
	private Button unlinkButton = null;
	Context appContext;
	CheckBox favoritesCheck;
	CheckBox wifiOnlyCheck;
	CheckBox autoSyncCheck;
	LinearLayout linkHolder;
	/**
	 * Loaded from AppSettings.isGdriveLinked; decides which controls refreshUi enables and shows.
	 */
	boolean signedIn = false;
	boolean autoSyncEnabled = false;
	/**
	 * Holds GDRIVE_OPTION_ALL or GDRIVE_OPTION_FAVORITES, read and written under
	 * PREF_GDRIVE_OPTION_TYPE.
	 */
	int optionType;
	private Handler handler = new WeakHandler(this);
	private SyncStatusReceiver statusReceiver = null;
	private Button defaultProviderButton = null;
	int defaultProvider;
	TextView descriptionText;

	/**
	 * Assigned once in onCreateView and stays null if building it threw there; signOutGoogle then
	 * does nothing.
	 */
	private GoogleSignInClient signInClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onRecordingStatus(int type, int index, int count) {
	}

	/**
	 * Sign-out completes asynchronously and revocation follows in onSignOutComplete, so callers
	 * reset signedIn before either callback runs.
	 */
	private void signOutGoogle() {
		if (signInClient != null) {
			signInClient.signOut()
					.addOnCompleteListener(task -> onSignOutComplete(task));
		}
	}

	View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fragmentManager =  getFragmentManager();
			if (fragmentManager != null) {
				try {
					// Pops the entire back stack, not just this fragment; an IllegalStateException
					// from the manager is swallowed.
					fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (IllegalStateException e) {
				}
			}
		}
	};

	/**
	 * Only redraws the description and button; callers choose the flag, and AppSettings is left as
	 * is.
	 */
	private void updateDefaultProviderUi(boolean isDefault) {
		if (isDefault) {
			descriptionText.setText(R.string.default_desc_gdrive);
			defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_green);
			defaultProviderButton.setText(R.string.default_cloud_provider);
		} else {
			descriptionText.setText(R.string.default_desc_not_gdrive);
			defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_gray);
			defaultProviderButton.setText(R.string.set_default_provider);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				default:
					break;
				case R.id.btn_link:
					// Emptying the Drive queue file on both link and unlink drops any items queued
					// before.
					deleteQueueFile();

					// The result comes back to onActivityResult under the same 1666 code.
					startActivityForResult(signInClient.getSignInIntent(), 1666);
					break;
				case R.id.btn_unlink:
					deleteQueueFile();
					signOutGoogle();
					signedIn = false;
					// Case 3 ignores value and saves the now-false signedIn, so AppSettings and
					// the cloud job follow the unlink at once.
					applyOption(3, 0);
					refreshUi();
					break;
				case R.id.btn_default_provider:
					// Toggles: when Drive is the default it becomes Dropbox, otherwise Drive;
					// either way the Sprecord link, token and email are cleared below.
					if (AppSettings.getInstance().getCloudProviderId() == AppConstants.CLOUD_GDRIVE) {
						updateDefaultProviderUi(false);
						AppSettings.getInstance().setCloudProviderId(AppConstants.CLOUD_DROPBOX);
					} else {
						AppSettings.getInstance().setCloudProviderId(AppConstants.CLOUD_GDRIVE);
						updateDefaultProviderUi(true);
					}
					AppSettings.getInstance().setSprecordLinked(false);
					AppSettings.getInstance().setSprecordUserToken("");
					AppSettings.getInstance().setSprecordUserEmail("");
					break;
			}
		}
	};

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);

		// Link state comes from AppSettings, while auto-sync and option type come from default
		// SharedPreferences with defaults false and GDRIVE_OPTION_ALL.
		signedIn = AppSettings.getInstance().isGdriveLinked();
		autoSyncEnabled = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
		optionType = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.GDRIVE_OPTION_ALL);
		defaultProvider = AppSettings.getInstance().getCloudProviderId();
	}

	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
			if (buttonView.getId() == R.id.auto_sync_check) {
				// Case 5 reads autoSyncCheck itself, so isChecked is not passed on.
				applyOption(5, 0);
			} else if (buttonView.getId() == R.id.wifi_only_check_gdrive) {
				AppSettings.getInstance().setWifiOnlyGdrive(isChecked);
			} else if (buttonView.getId() == R.id.gdrive_sync_favorites) {
				// A checked box stores GDRIVE_OPTION_FAVORITES and an unchecked one
				// GDRIVE_OPTION_ALL, through case 2.
				if (favoritesCheck.isChecked()) {
					applyOption(2,	AppConstants.GDRIVE_OPTION_FAVORITES);
				} else {
					applyOption(2,	AppConstants.GDRIVE_OPTION_ALL);
				}
			}
		}
	};

	private void handleSignInResult(Intent data) {
		// The account arrives through a Task; success goes to onSignedIn and failure to
		// onSignInFailed, both later on the main thread.
		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(account -> onSignedIn(account))
				.addOnFailureListener(exception -> onSignInFailed(exception));
	}

	private static void onRevokeComplete(Task task) {
		if (DebugFlags.DEBUG) {
			Log.d("GoogleDriveFragment", "unlink - revokeAccess complete");
		}
	}

	/**
	 * Besides saving the link, a successful sign-in makes Drive the default provider and drops any
	 * Sprecord link.
	 */
	private void onSignedIn(GoogleSignInAccount account) {

		if (DebugFlags.DEBUG) {
			Log.d("GoogleDriveFragment", "Signed in as " + account.getEmail());
		}

		signedIn = true;
		AppSettings.getInstance().setCloudProviderId(AppConstants.CLOUD_GDRIVE);
		AppSettings.getInstance().setSprecordLinked(false);
		AppSettings.getInstance().setSprecordUserToken("");
		AppSettings.getInstance().setSprecordUserEmail("");
		applyOption(3, 0);
		refreshUi();
	}

	private void onSignInFailed(Exception e) {
		Log.e("GoogleDriveFragment", "Unable to sign in: " + e.getMessage());

		// A failed sign-in is saved as unlinked, just like a cancelled one in onActivityResult.
		signedIn = false;
		applyOption(3, 0);
		refreshUi();
	}

	/**
	 * Uses signInClient, which is only reached through signOutGoogle after its null check.
	 */
	private void onSignOutComplete(Task task) {
		if (DebugFlags.DEBUG) {
			Log.d("GoogleDriveFragment", "unlink - signOut complete");
		}

		// Once signed out, also revoke the granted access.
		signInClient.revokeAccess().addOnCompleteListener(t -> onRevokeComplete(t));
	}

	private void deleteQueueFile() {
		try {
			// getActivity() is dereferenced, so the fragment must be attached when this runs; an
			// IOException is only printed and the queue is left as it was.
			File queueFile = new File(getActivity().getFilesDir(), "queue-file-gdrive");
			QueueFile queue;
			queue = new QueueFile(queueFile);
			queue.clear();
			queue.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every control but the link button needs signedIn: the checkboxes, unlink and
	 * default-provider buttons are enabled only when linked, and the link holder shows only when
	 * not. setChecked fires checkedListener when the state changes, so a refresh can call
	 * applyOption and update the cloud job again.
	 */
	private void refreshUi() {
		autoSyncCheck.setChecked(autoSyncEnabled);
		autoSyncCheck.setEnabled(signedIn);

		wifiOnlyCheck.setChecked(AppSettings.getInstance().isWifiOnlyGdrive());
		wifiOnlyCheck.setEnabled(signedIn);

		favoritesCheck.setEnabled(signedIn);
		if (optionType == AppConstants.GDRIVE_OPTION_FAVORITES) {
			favoritesCheck.setChecked(true);
		} else {
			favoritesCheck.setChecked(false);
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
		// Read straight from AppSettings so a provider change made elsewhere shows here; the
		// defaultProvider field is not used.
		if (AppSettings.getInstance().getCloudProviderId() == AppConstants.CLOUD_GDRIVE) {
			updateDefaultProviderUi(true);
		} else {
			updateDefaultProviderUi(false);
		}
	}

	/**
	 * what picks the action: 2 stores value as the option type, 3 saves signedIn and updates the
	 * job, 5 saves the auto-sync box and updates the job, and any other code does nothing. The
	 * editor is opened on every call but applied only for 2 and 5.
	 */
	private void applyOption(int what, int value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(appContext).edit();
		switch (what) {
			case 2: // sync options
				optionType = value;
				editor.putInt("PREF_GDRIVE_OPTION_TYPE", value);
				EditorUtil.apply(editor);
				break;

			case 3: // google drive linking status
				AppSettings.getInstance().setGdriveLinked(signedIn);
				// Here the job follows link status; in case 5 it follows the auto-sync choice
				// instead.
				CloudStartJobUtil.updateJob(appContext, signedIn);
				break;

			case 5: // auto sync option
				autoSyncEnabled = autoSyncCheck.isChecked();
				editor.putBoolean("PREF_GDRIVE_AUTO_SYNC",
						autoSyncEnabled);
				EditorUtil.apply(editor);
				CloudStartJobUtil.updateJob(appContext, autoSyncEnabled);
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case 1666:
				// A cancelled result or missing data is handled as a failed link.
				if (resultCode == Activity.RESULT_OK && data != null) {
					handleSignInResult(data);
				} else {
					signedIn = false;
					applyOption(3, 0);
					refreshUi();
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity curActivity = getActivity();
		// The status bar is tinted only while the activity exists and is not finishing.
		if (((curActivity != null) && (!curActivity.isFinishing()))) {
			curActivity.getWindow().setStatusBarColor(ContextCompat.getColor(curActivity,
					R.color.left_drawer_red));
		}

		// loadPreferences, applyOption and onDestroyView all use appContext, so it must be set
		// before any of them.
		appContext = getActivity().getApplicationContext();
		try {
			// Kept across view recreation, because the client lives on the fragment instance and
			// not on its view.
			if (signInClient == null) {
				// Configure sign-in to request the user's email address and
				// access to files created by the app on Google Drive.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions
						.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
						.build();

				// Build a GoogleSignInClient with the options specified by gso.
				signInClient = GoogleSignIn.getClient(appContext, gso);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		rootView = inflater.inflate(R.layout.googledrive_settings, null);
		RelativeLayout headerView = (RelativeLayout)rootView.findViewById(R.id.header_holder);
		headerView.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));

		favoritesCheck = (CheckBox) rootView
				.findViewById(R.id.gdrive_sync_favorites);
		favoritesCheck.setOnCheckedChangeListener(checkedListener);

		wifiOnlyCheck = (CheckBox) rootView
				.findViewById(R.id.wifi_only_check_gdrive);
		wifiOnlyCheck.setOnCheckedChangeListener(checkedListener);

		descriptionText = (TextView) rootView
				.findViewById(R.id.txt_default_provider);

		linkHolder = (LinearLayout) rootView
				.findViewById(R.id.btn_link_holder);

		defaultProviderButton = (Button) rootView
				.findViewById(R.id.btn_default_provider);
		defaultProviderButton.setOnClickListener(clickListener);

		RelativeLayout titleLayout = (RelativeLayout)rootView.findViewById(R.id.ll_title);
		titleLayout.setOnClickListener(titleClickListener);

		linkButton = (Button) rootView.findViewById(R.id.btn_link);
		linkButton.setOnClickListener(clickListener);

		unlinkButton = (Button) rootView.findViewById(R.id.btn_unlink);
		unlinkButton.setOnClickListener(clickListener);

		autoSyncCheck = (CheckBox) rootView.findViewById(R.id.auto_sync_check);
		autoSyncCheck.setOnCheckedChangeListener(checkedListener);

		// Registered for purchaseIntent on every view creation and unregistered in onDestroyView,
		// so each register has one matching unregister.
		statusReceiver = new SyncStatusReceiver(handler);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver,
				new IntentFilter(AppConstants.purchaseIntent));

		// Must run before refreshUi, which reads signedIn, autoSyncEnabled and optionType.
		loadPreferences();

		refreshUi();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);
		// Leaving this screen asks ActivityTracker to show an ad through the CallRecorder
		// instance.
		ActivityTracker.showAd(CallRecorder.getInstance());
	}

	@Override
	public boolean test(Fragment fragment) {
		// Matches any instance of this class, subclasses included.
		if (fragment instanceof GoogleDriveFragment) {
			return true;
		}
		return false;
	}
}
