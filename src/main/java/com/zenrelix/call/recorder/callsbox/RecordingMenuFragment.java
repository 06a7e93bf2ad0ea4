/*
 * Action menu for a selection of recordings: delete, upload to the chosen cloud provider, share,
 * move, add a note and, on Android P and later, assign a contact. Each action reads the selection
 * from RecordingRegistry.getList(index), where index is the category from the arguments, and
 * builds each file path from an item's number and title. onCreateView inflates the buttons and
 * creates the FileRenamer, then onActivityCreated wires the listeners and reads the arguments, so
 * both must run before any button works. Bulk actions then report to the host activity through
 * OnMenuActionListener.onMenuAction.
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

public class RecordingMenuFragment extends Fragment {

    ImageButton deleteButton = null;
    ImageButton cloudButton = null;
    ImageButton favoritesButton = null;
    ImageButton shareButton = null;
    ImageButton newNoteButton = null;
    ImageButton selectContactButton = null;
    TextView titleText = null;
    RecordingMenuFragment self = null;
    /**
     * Created in onCreateView with the application context; every file action below goes through
     * it, so it is null until the view exists.
     */
    FileRenamer fileManager = null;
    private String fileName;
    private String folder;
    private String destFolder;
    private String fullPath;
    private String phone;
    private String date;
    private RecordingInfo recordFileData;
    /**
     * List position from the arguments; passed back unchanged with every onMenuAction call.
     */
    private int position = 0;
    private TextView newNoteLabel;
    private TextView selectContactLabel;

    private OnMenuActionListener menuListener;

    /**
     * Category of the registry list that holds the current selection; read from the arguments in
     * onCreateView and again in onActivityCreated.
     */
    int index = 0;

    /**
     * Deletes every selected file, then reports actionDelete; the whole loop sits in one try, so
     * if a deletion throws, the remaining files are left and the host is not notified.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Each file path is item.number joined with item.title, so number must
                // hold a directory path here.
                int len = RecordingRegistry.getInstance().getList(index).size();
                for(int i = 0; i < len; i++)
                {
                    RecordingItem item = RecordingRegistry.getInstance().getList(index).get(i);
                    File file = new File(item.number + "/" + item.title);
                    fileManager.deleteFile(file);
                }

                menuListener.onMenuAction(AppConstants.actionDelete, position, index);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uploads the selection only if the currently chosen cloud provider is linked; each check
     * compares the provider id first, so an unlinked provider that is not selected never blocks
     * the upload.
     */
    View.OnClickListener cloudClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            boolean linked = AppSettings.getInstance().isDropboxLinked();
            // For the selected provider, an unlinked state shows that provider's message and
            // returns without queuing anything or notifying the host.
            if (AppSettings.getInstance().getCloudProviderId() == AppConstants.CLOUD_DROPBOX && !linked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            linked = AppSettings.getInstance().isGdriveLinked();
            if (AppSettings.getInstance().getCloudProviderId() == AppConstants.CLOUD_GDRIVE && !linked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.gdrive_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            linked = AppSettings.getInstance().isOnedriveLinked();
            if (AppSettings.getInstance().getCloudProviderId() == AppConstants.CLOUD_ONEDRIVE && !linked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.onedrive_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            linked = AppSettings.getInstance().isSprecordLinked();
            if (AppSettings.getInstance().getCloudProviderId() == AppConstants.CLOUD_SPRECORD && !linked) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.sprecord_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            // If reading the list throws, len stays 0, so nothing is queued but actionUpload is
            // still reported.
            int len = 0;
            try {
                len = RecordingRegistry.getInstance().getList(index).size();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            for(int i = 0; i < len; i++)
            {
                RecordingItem item = RecordingRegistry.getInstance().getList(index).get(i);
                File file = new File(item.number + "/" + item.title);
                // Each file is queued with its directory from item.number and the flag true;
                // queuing is left to FileRenamer.
                fileManager.queueUpload(file, item.number, true);
            }
            menuListener.onMenuAction(AppConstants.actionUpload, position, index);
        }
    };

    /**
     * Shares all selected files in one chooser as audio streams, with share_signature as the text
     * and share_email_subject as the subject.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
                        .setText(getString(R.string.share_signature))
                        .setSubject(getString(R.string.share_email_subject))
                        .setType("audio/*");

                int len = RecordingRegistry.getInstance().getList(index).size();

                for(int i = 0; i < len; i++)
                {
                    RecordingItem item = RecordingRegistry.getInstance().getList(index).get(i);
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File newFile = new File(item.number + "/" + item.title);
                        fileUri = FileUriHelper.getUriForFile(getActivity(), AppConstants.fileProviderAuthority,
                                newFile);
                    } else {
                        fileUri = Uri.parse("file://" + item.number + "/" + item.title);
                    }
                    builder.addStream(fileUri);
                }
                Intent intent = builder.getIntent();
                // The chooser has an empty title and request code 12345; any failure while
                // building it is printed and sent to CrashReporter.
                startActivityForResult(Intent.createChooser(intent, ""), 12345);
            } catch (Exception e)
            {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }

        }
    };

    /**
     * Moves each selected file from the folder in item.number to the folder in item.contactName,
     * keeping its title, then reports actionMove.
     */
    View.OnClickListener favoritesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int len = RecordingRegistry.getInstance().getList(index).size();
                FragmentActivity ctx = getActivity();
                for(int i = 0; i < len; i++)
                {
                    RecordingItem item = RecordingRegistry.getInstance().getList(index).get(i);
                    File src = new File(item.number + "/" + item.title);
                    File dst = new File(item.contactName + "/" + item.title);
                    // renameTo returns false rather than throwing, for example when the target
                    // folder is missing or on another file system; such items are skipped without
                    // touching any records.
                    boolean success = src.renameTo(dst);
                    if (success) {
                        // Only after a successful rename are the stored path in CallBoxManager and
                        // the FileRenamer records updated, so records follow only files that
                        // actually moved.
                        CallBoxManager.getInstance().updateFilePath(ctx, src.getAbsolutePath(), dst.getAbsolutePath(), false, null);
                        fileManager.moveRecording(src, dst, index, false);
                    }
                }


                menuListener.onMenuAction(AppConstants.actionMove, position, index);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens NewNoteActivity for the single recording named in the arguments, not for the registry
     * selection; the result comes back under CallRecorder.noteRequest.
     */
    View.OnClickListener newNoteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent();
            myIntent.setClass(getActivity(), NewNoteActivity.class);
            myIntent.putExtra("file", fullPath);
            myIntent.putExtra("name", fileName);
            myIntent.putExtra("folder", folder);
            startActivityForResult(myIntent, CallRecorder.noteRequest);
        }
    };

    /**
     * Opens SelectContactActivity for fullPath; this listener is attached only on Android P and
     * later, where this button is the one shown.
     */
    View.OnClickListener selectContactClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent();
            myIntent.setClass(getActivity(), SelectContactActivity.class);
            myIntent.putExtra("file", fullPath);
            startActivityForResult(myIntent, CallRecorder.longpressRequest);
        }
    };

    // Container Activity must implement this interface
    public interface OnMenuActionListener {
        /**
         * code is one of the AppConstants action values, position the list position from the
         * arguments and category the registry index.
         */
        void onMenuAction(int code, int position, int category);
    }

    /**
     * Packs the values into the argument Bundle that onCreateView and onActivityCreated read back;
     * category is stored under the key index.
     */
    static public RecordingMenuFragment newInstance(int category, int position, RecordingInfo rfd, String fileName, String fullPath, String folder,
                                                    String destFolder, String phone, String date) {
        RecordingMenuFragment f = new RecordingMenuFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("filename", fileName);
        args.putString("fullpath", fullPath);
        args.putString("folder", folder);
        args.putString("destfolder", destFolder);
        args.putString("phone", phone);
        args.putString("date", date);
        args.putInt("index", category);

        f.setArguments(args);

        return f;
    }

    /**
     * len is the selection size: above 1 the note and contact actions are greyed out and made
     * unclickable and the title shows items_selected formatted with len, so 3 puts 3 into that
     * text; exactly 1 re-enables them and shows the first registry item's label; 0 or less changes
     * nothing.
     */
    public void updateSelectionUi(int len)
    {
        // Note and contact buttons are disabled when more than one item is selected
        try {
            if (len > 1) {
                // Notes
                newNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.neditdis));
                newNoteButton.setClickable(false);
                newNoteLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                // Select contact
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    selectContactButton.setColorFilter(getResources().getColor(R.color.text_color_full_light_gray));
                    selectContactButton.setClickable(false);
                    selectContactLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                }

                String recs = getResources().getString(R.string.items_selected);
                recs = String.format(recs, len);
                titleText.setText(recs);
            } else if (len == 1) {
                // Notes
                newNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.nedit));
                newNoteButton.setClickable(true);
                newNoteLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));

                // Select contact
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    selectContactButton.setColorFilter(getResources().getColor(R.color.select_contact_button_enabled));
                    selectContactButton.setClickable(true);
                    selectContactLabel.setTextColor(getResources().getColor(android.R.color.black));
                }
                // Needs at least one item in the registry list for index; otherwise the exception
                // is caught and the title keeps its previous text.
                RecordingItem item = RecordingRegistry.getInstance().getList(index).get(0);
                titleText.setText(item.label);
            }
        } catch (Exception e)
        {
            // Exceptions, including those from views that are still null before onCreateView, are
            // printed and ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        self = this;
        deleteButton.setOnClickListener(deleteClickListener);
        cloudButton.setOnClickListener(cloudClickListener);
        favoritesButton.setOnClickListener(favoritesClickListener);
        shareButton.setOnClickListener(shareClickListener);
        newNoteButton.setOnClickListener(newNoteClickListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            selectContactButton.setOnClickListener(selectContactClickListener);
        }

        fileName = getArguments().getString("filename");
        folder = getArguments().getString("folder");
        destFolder = getArguments().getString("destfolder");
        index = getArguments().getInt("index");
        phone = getArguments().getString("phone");
        fullPath = getArguments().getString("fullpath");
        date = getArguments().getString("date");
        position = getArguments().getInt("position");
        recordFileData = getArguments().getParcelable("recfiledata");

        // Gives FileRenamer the phone from the arguments, an empty second value, the category and
        // the position before any action uses it.
        fileManager.setCallInfo(phone, "", index, position);

        // Starts in the single-selection state, showing the label of the first item in the
        // registry list.
        updateSelectionUi(1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            menuListener = (OnMenuActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompleteListener");
        }
    }

    /**
     * onCreate, onResume, onDestroy and onDestroyView only call super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fileManager = new FileRenamer(getActivity().getApplicationContext());
        // A null root is passed to inflate, so the view is not attached to container and the
        // layout params of the XML root are not applied.
        View view = inflater.inflate(R.layout.longpress_menu, null);
        if(view != null)
        {
            deleteButton = (ImageButton)view.findViewById(R.id.btn_delete);
            cloudButton = (ImageButton)view.findViewById(R.id.btn_cloud);
            favoritesButton = (ImageButton)view.findViewById(R.id.btn_favorites);
            shareButton = (ImageButton)view.findViewById(R.id.btn_share);
            newNoteButton = (ImageButton)view.findViewById(R.id.btn_new_note);
            titleText = (TextView)view.findViewById(R.id.text_file_info);
            newNoteLabel = (TextView)view.findViewById(R.id.txt_new_note);
            // index is read here as well because onActivityCreated runs later; categories 0 and 1
            // both get the nfavorite icon and other categories keep the layout's icon.
            index = getArguments().getInt("index");
            if (index == 0)
            {
                favoritesButton.setImageResource(R.drawable.nfavorite);
            } else
            if (index == 1)
            {
                favoritesButton.setImageResource(R.drawable.nfavorite);
            }
            selectContactButton = (ImageButton)view.findViewById(R.id.btn_select_contact);
            selectContactLabel = (TextView)view.findViewById(R.id.txt_select_contact);


            LinearLayout newNoteLayout = (LinearLayout)view.findViewById(R.id.ll_new_note);
            LinearLayout selectContactLayout = (LinearLayout)view.findViewById(R.id.ll_select_contact);
            // Android P and later show the select-contact row and hide the note row; older
            // versions show only the note row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                newNoteLayout.setVisibility(View.GONE);
                selectContactLayout.setVisibility(View.VISIBLE);
            } else {
                selectContactLayout.setVisibility(View.GONE);
                newNoteLayout.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
