/*
 * Builds the view shown on the Calldorado after-call screen and wires its buttons to actions on
 * one call recording. getRootView picks one of four results: a placeholder when built as dummy, an
 * opt-in checkbox while the recording option is unset, the full menu when a usable recording is
 * present, and the placeholder otherwise. In the menu case it copies the recording's fields and
 * resolves the recording and favourites folders. The click listeners later build file paths from
 * those folders plus filename. Each action finds the hosting Activity through the root's parent,
 * and four of the six actions finish that Activity once they have acted.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ShareCompat;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.io.File;
import java.sql.Date;

public class AftercallCustomView extends CalldoradoCustomView {

    private static final String TAG = AftercallCustomView.class.getName();
    private String filename;
    private String phone;
    private String name;
    private String duration;
    private String type;
    private String date;
    private String format;
    private String folder;
    private String destFolder;

    /**
     * These button references stay null unless the menu layout was inflated, since only that
     * branch looks them up.
     */
    ImageButton deleteButton = null;
    LinearLayout playButton = null;
    ImageButton favoritesButton = null;
    ImageButton shareButton = null;
    ImageButton newNoteButton = null;
    ImageButton selectContactButton = null;
    LinearLayout callDetailsLayout;
    private RelativeLayout root;
    private CheckBox recordingCheck;
    private int size;
    private String intduration;
    /**
     * Epoch milliseconds held as text; getRootView parses it with Long.parseLong to produce the
     * display date.
     */
    private String timestamp;
    private final LayoutInflater mInflater;
    /**
     * Cached by getActivity after the first successful lookup; later calls return it whatever view
     * is passed.
     */
    private Activity mActivity = null;

    /**
     * When true, getRootView inflates the placeholder layout regardless of settings or recording.
     */
    private boolean mDummy = false;

    /**
     * Only stores its arguments and obtains the inflater; no view is built until getRootView runs.
     */
    public AftercallCustomView(Context context, RecordingInfo recording, boolean dummy) {
        super(context);
        this.context = context;
        this.recording = recording;
        this.mDummy = dummy;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Context context;
    /**
     * Replaced by the result of fillContactInfo each time Play is pressed.
     */
    RecordingInfo recording;


    /**
     * Walks the ContextWrapper chain from the view's context through successive base contexts
     * until it meets an Activity, then caches that Activity. Returns null when the view is null
     * (after reporting it) or when the chain ends without an Activity, for example at an
     * application context.
     */
    public Activity getActivity(View currentView) {
        if (mActivity != null) {
            return mActivity;
        }

        if (currentView != null) {
            Context context = currentView.getContext();
            // The loop stops at the first context that is not a wrapper, so a non-Activity base
            // context ends the search.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    mActivity = (Activity)context;
                    return mActivity;
                }

                context = ((ContextWrapper)context).getBaseContext();
            }
        } else {
            CrashReporter.recordException(new NullPointerException("View is null"));
        }

        return null;
    }

    @Override
    public void executeOnDestroy()
    {
    }

    @Override
    public void executeOnPause()
    {
        Log.d(TAG, "excuteOnPause()");
    }

    @Override
    public void executeOnResume()
    {
        Log.d(TAG, "excuteOnResume()");
    }

    @Override
    public void executeOnStop()
    {
        Log.d(TAG, "excuteOnStop()");
    }

    @Override
    public View getRootView()
    {
        Log.d(TAG, "getRootView()");


        // Any exception during inflation or setup is printed and swallowed, so the result can be
        // null or a layout whose buttons are only partly wired.
        try {
            if (mDummy) {
                root = (RelativeLayout) mInflater.inflate(R.layout.dummy_new, getRelativeViewGroup());
            } else {
                // An unset recording option shows an opt-in checkbox instead of the menu; every
                // toggle writes the choice straight to settings.
                if (AppSettings.getInstance().isRecordingOptionSet() == false) {
                    root = (RelativeLayout) mInflater.inflate(R.layout.cd_enable_recording, getRelativeViewGroup());

                    recordingCheck = root.findViewById(R.id.recording_check);
                    recordingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            AppSettings.getInstance().setRecordingOption(isChecked);
                        }
                    });
                } else if (recording != null && (recording.file == null || recording.file.exists())) {
                    // The menu needs a recording; the placeholder is used when there is none or
                    // its file is known and missing.
                    root = (RelativeLayout) mInflater.inflate(R.layout.after_call_menu_calldorado, getRelativeViewGroup());

                    phone = recording.phone;
                    filename = recording.fileName;
                    // Concatenating with an empty string turns a null duration into the text
                    // "null" rather than null; the result is passed on by Play.
                    duration = "" + recording.duration;
                    intduration = recording.duration;
                    type = recording.type;
                    format = recording.format;
                    size = recording.size;
                    timestamp = recording.timestamp;

                    // timestamp must be a decimal string; a null or non-numeric value throws here,
                    // is caught below, and leaves root inflated but with no buttons wired.
                    Date from = new Date(Long.parseLong(timestamp));
                    // This text becomes the second line of the share body.
                    date = from.toLocaleString();

                    deleteButton = root.findViewById(R.id.btn_delete);
                    playButton = root.findViewById(R.id.btn_play);
                    favoritesButton = root.findViewById(R.id.btn_favorites);
                    shareButton = root.findViewById(R.id.btn_share);
                    newNoteButton = root.findViewById(R.id.btn_new_note);
                    selectContactButton = root.findViewById(R.id.btn_select_contact);
                    callDetailsLayout = root.findViewById(R.id.calldetails_aftetcall);

                    playButton.setOnClickListener(PlayAction);
                    deleteButton.setOnClickListener(DeleteAction);
                    favoritesButton.setOnClickListener(FavoritesAction);
                    shareButton.setOnClickListener(ShareAction);
                    newNoteButton.setOnClickListener(NewNoteAction);

                    // Contact selection is offered only on API 28 and above; below that its row is
                    // hidden and selectContactButton gets no listener.
                    LinearLayout selectContactButtonLayout
                            = root.findViewById(R.id.ll_select_contact);
                    if (Build.VERSION.SDK_INT >= 28) {
                        selectContactButton.setOnClickListener(SelectContactAction);
                        selectContactButtonLayout.setVisibility(View.VISIBLE);
                    } else {
                        selectContactButtonLayout.setVisibility(View.GONE);
                    }

                    // API 29 and above uses the scoped folders. Delete, Favorites, Note, Share and
                    // Select Contact build their paths from these fields, while Play repeats the
                    // same version check itself.
                    if (Build.VERSION.SDK_INT >= 29) {
                        folder = AppSettings.getInstance().getScopedRecordingFolder();
                        destFolder = AppSettings.getInstance().getScopedFavoritesFolder();
                    } else {
                        folder = AppSettings.getInstance().getRecordingFolder();
                        destFolder = AppSettings.getInstance().getFavoritesFolder();
                    }
                } else {
                    // Reached when there is no recording, or when its file is known but no longer
                    // exists.
                    root = (RelativeLayout) mInflater.inflate(R.layout.dummy_new, getRelativeViewGroup());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        return root;
    }
    /**
     * Hands the recording to the player. It resolves the folder again, refreshes contact info, and
     * packs the full path and metadata into a bundle. It then opens either the PIN dialog or the
     * next screen with that bundle and finishes the host Activity.
     */
    View.OnClickListener PlayAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String defaultStorageLocation;
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q) {
                defaultStorageLocation = AppSettings.getInstance().getScopedRecordingFolder();
            } else {
                defaultStorageLocation = AppSettings.getInstance().getRecordingFolder();
            }

            if (defaultStorageLocation == null) {
                CrashReporter.recordException(new NullPointerException("defaultStorageLocation is null"));
                return;
            }

            Activity activity = getActivity((View) root.getParent());

            if (activity == null) {
                return;
            }

            // A name returned by the lookup overrides phone below, so the "phone" entry in the
            // bundle may hold a contact name rather than a number.
            recording = CallDataManager.getInstance().fillContactInfo(recording);
            if (recording.name != null && recording.name.length() > 0) {
                name = recording.name;
            }

            if (name != null && name.length() > 0) {
                phone = name;
            }

            // The user hit play, so we need to show the player
            Bundle bundle = new Bundle();
            // A fresh RecordingInfo carrying only phone is passed to a second lookup, and the name
            // and userId it returns go into the bundle as user and userid.
            RecordingInfo recording = new RecordingInfo();
            recording.phone = phone;

            String fn = defaultStorageLocation + "/" + filename;
            RecordingInfo info = CallDataManager.getInstance().fillContactInfo(recording);
            bundle.putBoolean("runinstantplayer", true);
            bundle.putString("fullpath", fn);
            bundle.putString("filename", filename);
            bundle.putString("phone", phone);
            bundle.putString("user", info.name);
            bundle.putString("userid", info.userId);
            bundle.putString("duration", duration);
            bundle.putString("ct", type);
            bundle.putInt("size", size);
            bundle.putString("format", format);

            // When a PIN is required, the same bundle goes to PinEntryDialog instead of straight
            // to the next screen.
            if (PinLockManager.shouldShowPin(activity)) {
                Intent intent = new Intent(activity, PinEntryDialog.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } else {
                StartActivity.launchNextScreen(activity, bundle);
            }
            // Runs in both branches, so the after-call Activity closes once the player or PIN
            // screen has been launched.
            activity.finish();
        }
    };

    /**
     * Deletes folder/filename through RecordingFileManager and closes the host Activity. It
     * returns early when the settings gave no folder or no Activity can be found.
     */
    View.OnClickListener DeleteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("m_Folder is null"));
                return;
            }

            Activity activity = getActivity((View)root.getParent());

            if (activity == null) {
                return;
            }

            // The path is rebuilt from the stored folder and bare file name each time, not taken
            // from recording.file.
            File file = new File(folder + "/" + filename);
            new RecordingFileManager(activity).deleteFile(file);

            activity.finish();
        }
    };

    /**
     * Moves the recording into the favorites folder. When the move succeeds, the stored path and
     * RecordingFileManager are then updated with the old and new absolute paths.
     */
    View.OnClickListener FavoritesAction = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (folder == null || destFolder == null) {
                CrashReporter.recordException(new NullPointerException("m_Folder or m_destfolder is null"));
                return;
            }

            Activity activity = getActivity((View)root.getParent());

            if (activity == null) {
                return;
            }

            File file = new File(folder + "/" + filename);
            File dest = new File(destFolder + "/" + filename);
            // Whether or not the move succeeds, the Activity is finished afterwards.
            if (file.renameTo(dest)) {
                CallDataManager.getInstance().updatePath(activity, file.getAbsolutePath(), dest.getAbsolutePath(), false, null);
                new RecordingFileManager(activity).handleRecordingMove(file, dest, 0, false);
            }

            activity.finish();
        }
    };
    /**
     * Opens NewNoteActivity for a result, passing the absolute file path, the bare file name and
     * the folder. Unlike delete or share, it leaves the host Activity open.
     */
    View.OnClickListener NewNoteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("m_Folder is null"));
                return;
            }

            Activity activity = getActivity((View) root.getParent());

            if (activity == null) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(activity, NewNoteActivity.class);
            File file = new File(folder + "/" + filename);
            intent.putExtra("file", file.getAbsolutePath());
            intent.putExtra("name", filename);
            intent.putExtra("folder", folder);
            activity.startActivityForResult(intent, 0);
        }
    };

    /**
     * Shares the recording. The HTML body holds phone, the date and a signature, and the audio
     * file is attached as a stream.
     */
    View.OnClickListener ShareAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("m_Folder is null"));
                return;
            }

            Activity activity = getActivity((View) root.getParent());
            if (activity == null) {
                return;
            }

            File f = new File(folder + "/" + filename);

            // phone may already hold a contact name if Play ran first in this view.
            String body = phone
                    + "<br>" + date
                    + "<br><br>" + activity.getString(R.string.share_signature);

            Intent emailIntent = ShareCompat.IntentBuilder.from(activity)
                    .setHtmlText(body)
                    .setSubject(activity.getString(R.string.share_email_subject))
                    .getIntent();
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("audio/*");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileUriHelper.getUriForFile(
                        activity, AppConstants.fileProviderAuthority, f);
            } else {
                uri = Uri.parse("file://" + f.getAbsolutePath());
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // If no activity handles the intent directly, a chooser built from the same intent is
            // started as a new task instead.
            try {
                activity.startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Intent intent = Intent.createChooser(emailIntent, activity.getString(R.string.btn_share));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            activity.finish();
        }
    };
    /**
     * Opens SelectContactActivity for a result, passing only the absolute recording path; its
     * listener is attached only on API 28 and above.
     */
    View.OnClickListener SelectContactAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("m_Folder is null"));
                return;
            }

            Activity activity = getActivity((View) root.getParent());

            if (activity == null) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(activity, SelectContactActivity.class);
            File file = new File(folder + "/" + filename);
            intent.putExtra("file", file.getAbsolutePath());
            activity.startActivityForResult(intent, 0);
        }
    };
}
