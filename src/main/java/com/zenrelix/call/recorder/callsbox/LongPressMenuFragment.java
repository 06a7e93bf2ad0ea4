/*
 * Builds the action menu for long-pressed recordings, with buttons to delete, upload, move, share,
 * add a note or attach a contact. The bulk actions read the selected items from the
 * RecordingRegistry list for this fragment's index and build each path from item.number as the
 * folder and item.title as the name. Delete, upload and move then report to the host's
 * OnCompleteListener with an action code, position and index. onAttach binds that listener,
 * onCreateView creates the file manager and finds the views, and onActivityCreated wires the
 * clicks and reads the arguments, so it depends on both earlier callbacks.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class LongPressMenuFragment extends Fragment {

    LongPressMenuFragment self;
    private String filename;
    private String folder;
    private String fullPath;
    private String phone;
    private String destFolder;
    private String date;
    private RecordingInfo recFileData;
    /**
     * Selects which RecordingRegistry list the actions work on. It is read from the arguments in
     * both onCreateView and onActivityCreated.
     */
    private int index;
    /**
     * Handed back unchanged to the listener and to the file manager.
     */
    private int position;
    RecordingFileManager fileManager;
    private OnCompleteListener listener;

    ImageButton deleteButton = null;
    ImageButton cloudButton = null;
    ImageButton favoritesButton = null;
    ImageButton shareButton = null;

    ImageButton newNoteButton = null;
    TextView newNoteText;

    ImageButton selectContactButton = null;
    TextView selectContactText;

    TextView fileInfoText;

    /**
     * The host activity must implement this; onAttach casts to it. Each action passes an
     * AppConstants action code with the position and index the menu was opened for.
     */
    public interface OnCompleteListener {
        public void onActionComplete(int action, int position, int index);
    }

    public LongPressMenuFragment() {
        index = 0;
        position = 0;
    }

    /**
     * Values go into the arguments Bundle so they are restored along with the fragment.
     * onActivityCreated reads them back under the same keys.
     */
    public static LongPressMenuFragment newInstance(int index, int position, RecordingInfo rec, String filename, String fullpath, String folder, String destFolder, String phone, String date) {
        LongPressMenuFragment fragment = new LongPressMenuFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("filename", filename);
        args.putString("fullpath", fullpath);
        args.putString("folder", folder);
        args.putString("destfolder", destFolder);
        args.putString("phone", phone);
        args.putString("date", date);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A count above 1 disables the single-file actions, greys their labels and shows the formatted
     * item count. A count of exactly 1 re-enables them and shows the first registry item's label.
     * A count of 0 or less changes nothing. A call made before onCreateView finds null views, and
     * the resulting exception is only printed.
     */
    public void updateSelection(int count) {
        try {
            if (count > 1) {
                newNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.neditdis));
                newNoteButton.setClickable(false);
                newNoteText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));

                // The contact button is only in use from API 28, matching the row that
                // onCreateView makes visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    selectContactButton.setColorFilter(getResources().getColor(R.color.text_color_full_light_gray));
                    selectContactButton.setClickable(false);
                    selectContactText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                }

                // update details
                String selectedLabel = String.format(getResources().getString(R.string.items_selected), count);
                fileInfoText.setText(selectedLabel);


            } else if (count == 1) {
                newNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.nedit));
                newNoteButton.setClickable(true);
                newNoteText.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    selectContactButton.setColorFilter(getResources().getColor(R.color.select_contact_button_enabled));
                    selectContactButton.setClickable(true);
                    selectContactText.setTextColor(getResources().getColor(android.R.color.black));
                }

                // update details
                RecordingItem fileData = (RecordingItem) RecordingRegistry.getInstance().getList(index).get(0);
                fileInfoText.setText(fileData.label);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes each selected file through the file manager, then reports actionDelete. An exception
     * ends the loop and skips the report, so files already deleted stay deleted while the listener
     * hears nothing.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // The size is taken once and the list is fetched again for each item. If the list
                // shrinks during the loop, get(idx) throws and the catch ends it.
                int count = RecordingRegistry.getInstance().getList(index).size();
                for (int idx = 0; idx < count; idx++) {
                    RecordingItem item = (RecordingItem) RecordingRegistry.getInstance().getList(index).get(idx);
                    File fdelete = new File(item.number + "/" + item.title);

                    fileManager.deleteFile(fdelete);

                }

                listener.onActionComplete(AppConstants.actionDelete, position, index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stops with a toast when the configured sync target is not linked. Only the check matching
     * getSyncTarget can stop it. Otherwise it passes each selected file and its folder to the file
     * manager's upload call and reports actionUpload.
     */
    View.OnClickListener cloudListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean isLinked = AppSettings.getInstance().isDropboxLinked();
            if (AppSettings.getInstance().getSyncTarget() == AppConstants.CLOUD_DROPBOX && !isLinked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            isLinked = AppSettings.getInstance().isGdriveLinked();
            if (AppSettings.getInstance().getSyncTarget() == AppConstants.CLOUD_GDRIVE && !isLinked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.gdrive_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            isLinked = AppSettings.getInstance().isOnedriveLinked();
            if (AppSettings.getInstance().getSyncTarget() == AppConstants.CLOUD_ONEDRIVE && !isLinked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.onedrive_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            isLinked = AppSettings.getInstance().isSprecordLinked();
            if (AppSettings.getInstance().getSyncTarget() == AppConstants.CLOUD_SPRECORD && !isLinked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.sprecord_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            int count = 0;
            // A failure while reading the list leaves count at 0, so nothing is uploaded but
            // actionUpload is still reported.
            try {
                count = RecordingRegistry.getInstance().getList(index).size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int idx = 0; idx < count; idx++) {
                RecordingItem item = (RecordingItem) RecordingRegistry.getInstance().getList(index).get(idx);
                File fupload = new File(item.number + "/" + item.title);
                fileManager.uploadToDropbox(fupload, item.number, true);
            }
            listener.onActionComplete(AppConstants.actionUpload, position, index);
        }
    };

    View.OnClickListener shareListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
                        .setText(getString(R.string.share_signature))
                        .setSubject(getString(R.string.share_email_subject))
                        .setType("audio/*");

                int count = RecordingRegistry.getInstance().getList(index).size();
                for (int idx = 0; idx < count; idx++) {
                    RecordingItem item = (RecordingItem) RecordingRegistry.getInstance().getList(index).get(idx);


                    Uri uri = null;
                    // From API 24 (N), passing a raw file: Uri to another app throws
                    // FileUriExposedException, so the Uri comes from FileUriHelper with the app's
                    // provider authority. Earlier versions use the file: Uri directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File newFile = new File(item.number + "/" + item.title);
                        uri = FileUriHelper.getUriForFile(getActivity(), AppConstants.fileProviderAuthority, newFile);
                    } else {
                        uri = Uri.parse("file://" + item.number + "/" + item.title);
                    }

                    builder.addStream(uri);
                }


                Intent shareIntent = builder.getIntent();
                startActivityForResult(Intent.createChooser(shareIntent, ""), 12345);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }

        }
    };

    /**
     * Moves each selected file by renaming it from folder item.number to folder item.contactName
     * under the same title. It then updates the stored path in CallDataManager and tells the file
     * manager. actionMove is reported unless an exception ends the loop.
     */
    View.OnClickListener favoritesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int count = RecordingRegistry.getInstance().getList(index).size();

                FragmentActivity curAct = getActivity();
                for (int idx = 0; idx < count; idx++) {
                    RecordingItem item = (RecordingItem) RecordingRegistry.getInstance().getList(index).get(idx);

                    File source = new File(item.number + "/" + item.title);
                    File dest = new File(item.contactName + "/" + item.title);
                    // renameTo returns false instead of throwing when the move fails, for example
                    // across file systems or into a missing folder. Such a file and its records
                    // are left as they were.
                    boolean success = source.renameTo(dest);
                    if (success) {
                        CallDataManager.getInstance().updatePath(curAct, source.getAbsolutePath(), dest.getAbsolutePath(), false, null);

                        fileManager.handleRecordingMove(source, dest, index, false);
                    }
                }

                listener.onActionComplete(AppConstants.actionMove, position, index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens NewNoteActivity for the file this menu was opened with, using the argument values and
     * not the registry selection. The activity, not this fragment, gets the result under
     * CallRecorder.noteRequest.
     */
    View.OnClickListener newNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewNoteActivity.class);
            intent.putExtra("file", fullPath);
            intent.putExtra("name", filename);
            intent.putExtra("folder", folder);
            getActivity().startActivityForResult(intent, CallRecorder.noteRequest);
        }
    };

    /**
     * Uses the same pattern for SelectContactActivity with only the full path. The result goes to
     * the activity under CallRecorder.longpressRequest.
     */
    View.OnClickListener selectContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SelectContactActivity.class);
            intent.putExtra("file", fullPath);

            getActivity().startActivityForResult(intent, CallRecorder.longpressRequest);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        self = this;
        // Runs after onCreateView, so the buttons and fileManager exist here. The select-contact
        // listener is set only from API 28, where that row is visible.
        deleteButton.setOnClickListener(deleteListener);
        cloudButton.setOnClickListener(cloudListener);
        favoritesButton.setOnClickListener(favoritesListener);
        shareButton.setOnClickListener(shareListener);
        newNoteButton.setOnClickListener(newNoteListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            selectContactButton.setOnClickListener(selectContactListener);
        }

        filename = getArguments().getString("filename");
        folder = getArguments().getString("folder");
        destFolder = getArguments().getString("destfolder");
        index = getArguments().getInt("index");
        phone = getArguments().getString("phone");
        fullPath = getArguments().getString("fullpath");
        date = getArguments().getString("date");
        position = getArguments().getInt("position");
        recFileData = getArguments().getParcelable("recfiledata");
        // Gives the file manager the phone, index and position of this menu before any action uses
        // it.
        fileManager.setRecordingInfo(phone, "", index, position);

        // Starts in the single-selection state.
        updateSelection(1);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message that names the activity, so a host without
            // OnCompleteListener fails on attach instead of on the first click.
            listener = (OnCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here so it exists before onActivityCreated sets its recording info.
        fileManager = new RecordingFileManager(getActivity().getApplicationContext());

        View v = inflater.inflate(R.layout.longpress_menu, null);
        if (v != null) {
            deleteButton = (ImageButton) v.findViewById(R.id.btn_delete);
            cloudButton = (ImageButton) v.findViewById(R.id.btn_cloud);
            favoritesButton = (ImageButton) v.findViewById(R.id.btn_favorites);
            shareButton = (ImageButton) v.findViewById(R.id.btn_share);
            newNoteButton = (ImageButton) v.findViewById(R.id.btn_new_note);
            fileInfoText = (TextView) v.findViewById(R.id.text_file_info);
            newNoteText = (TextView) v.findViewById(R.id.txt_new_note);

            // index is read here already so the favorites icon can be chosen before
            // onActivityCreated runs.
            index = getArguments().getInt("index");

            if (index == 0) {
                favoritesButton.setImageResource(R.drawable.nfavorite);
            } else if (index == 1) {
                favoritesButton.setImageResource(R.drawable.nfavorite);
            }

            selectContactButton = v.findViewById(R.id.btn_select_contact);
            selectContactText = v.findViewById(R.id.txt_select_contact);

            LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.ll_new_note);
            LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.ll_select_contact);

            // From API 28 the new-note row is hidden and the select-contact row shown, and below
            // 28 the reverse, so exactly one of the two is visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
            } else {
                layout2.setVisibility(View.GONE);
                layout1.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
