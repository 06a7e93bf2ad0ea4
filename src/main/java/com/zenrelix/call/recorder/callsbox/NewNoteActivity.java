/*
 * Lets the user edit the note of one recording and rename its file, given the file path and name
 * as Intent extras. onCreate splits the name into base name and extension, fills the fields and
 * loads any stored note. OK saves the note, then renames and returns RESULT_OK, while Cancel saves
 * nothing and returns RESULT_CANCELED. Each resume checks PinLockManager and, when a PIN is
 * required, opens PinEntryDialog and closes this screen.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class NewNoteActivity extends androidx.fragment.app.FragmentActivity {
    EditText nameEdit;
    EditText noteEdit;
    TextView formatView;
    private String filePath;
    private String folder;
    private String noteName;
    String disableRename;
    private String baseName;
    private String extension;

    /**
     * Rejects a whole insertion if any character is not a letter, digit, underscore or hyphen.
     * Returning an empty string drops the inserted text, and null keeps it unchanged. So pasting
     * "call 2" inserts nothing, and a typed name can hold no dot or slash.
     */
    InputFilter nameFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char letter = source.charAt(i);
                boolean ok1 = Character.isLetterOrDigit(letter);
                boolean ok2 = Character.toString(letter).equals("_");
                boolean ok3 = Character.toString(letter).equals("-");
                if (!ok1 && !ok2 && !ok3) {
                    return "";
                }
            }
            return null;
        }
    };

    private void loadNote() {
        RecordingInfo item = CallBoxManager.getInstance().getRecord(filePath, new File(filePath));
        // Rows written by the recorder have no note yet.
        if (item.note != null && item.note.length() > 0) {
            noteEdit.setText(item.note);
        }
    }

    private void saveNote() {
        String noteText = noteEdit.getText().toString();
        CallBoxManager.getInstance().updateNote(this, filePath, noteText);
    }

    /**
     * Skipped when the name is empty or unchanged. The new file keeps its folder and extension.
     * A name already taken in the folder is refused, so no other recording is replaced. The
     * database path and upload copy are updated only if renameTo succeeds.
     */
    private void renameNote() {
        String newname = nameEdit.getText().toString();
        if (!newname.contentEquals(baseName) && newname.length() > 0) {
            File srcFile = new File(filePath);
            String fullName = srcFile.getParent() + "/" + newname + "." + extension;
            File destFile = new File(fullName);
            // The exists check runs first, so renameTo is never tried when the target name is
            // taken.
            boolean success = !destFile.exists() && srcFile.renameTo(destFile);
            if (success) {
                String srcPath = srcFile.getAbsolutePath();
                String dstPath = destFile.getAbsolutePath();
                CallBoxManager.getInstance().updateFilePath(this, srcPath, dstPath, true, destFile.getName());
                FileRenamer uploader = new FileRenamer(getApplicationContext());
                uploader.moveRecording(srcFile, destFile, 0, true);
            }
        }
    }

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The note is saved under the current filePath before renameNote moves the record to
            // the new path.
            saveNote();
            renameNote();

            Intent result = new Intent();
            setResult(RESULT_OK, result);
            finish();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent result = new Intent();
            setResult(RESULT_CANCELED, result);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock to portrait on every version except Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle bundle = getIntent().getExtras();
        // finish does not end onCreate, so each early exit returns before any view is looked up.
        if (bundle == null) {
            finish();
            return;
        }
        filePath = bundle.getString("file");
        noteName = bundle.getString("name");
        folder = bundle.getString("folder");
        disableRename = bundle.getString("disable");

        if (TextUtils.isEmpty(noteName)) {
            finish();
            return;
        }

        // The name must end in a dot and a three-letter extension: "call_01.mp3" gives base
        // "call_01" and extension "mp3". It also needs at least four characters for these
        // substrings.
        baseName = noteName.substring(0, noteName.length() - 4);
        extension = noteName.substring(noteName.length() - 3, noteName.length());

        setContentView(R.layout.new_note);
        nameEdit = (EditText) findViewById(R.id.edit_filename);
        nameEdit.setFilters(new InputFilter[]{nameFilter});

        formatView = (TextView) findViewById(R.id.edit_format);
        nameEdit.setText(baseName);
        // With renaming disabled the field keeps baseName, so renameNote sees no change and leaves
        // the file alone.
        if (disableRename != null && disableRename.contentEquals("true")) {
            nameEdit.setEnabled(false);
        }
        String extUpper = extension.toUpperCase();
        formatView.setText(extUpper);

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelClickListener);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(okClickListener);

        noteEdit = (EditText) findViewById(R.id.edit_note);
        noteEdit.requestFocus();

        loadNote();

    }

    @Override
    protected void onPause() {
        super.onPause();
        PinLockManager.markUnlocked();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the keyboard on each resume; noteEdit already holds focus from onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        boolean lock = PinLockManager.shouldShowPin(getApplicationContext());
        // This screen is finished rather than left behind the PIN dialog. A failure while closing
        // the long-press menu is logged and does not stop that.
        if (lock) {
            Intent intent = new Intent(this, PinEntryDialog.class);
            startActivity(intent);
            try {
                CallRecorder.getInstance().closeLongpressMenu(0, 0, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finish();
        }
    }
}
