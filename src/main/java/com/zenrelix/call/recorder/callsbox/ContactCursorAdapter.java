/*
 * Shows phone contacts as list rows with a name, a number, an avatar, initials and a selection
 * checkbox, and filters them by a typed prefix. runQueryOnBackgroundThread picks the legacy
 * Contacts.Phones table or the ContactsContract phone data depending on SdkVersion.legacyContacts,
 * and bindView and convertToString read columns by position from the projection it used. newView
 * inflates a row once and caches its child views in a ContactViewHolder tag, and bindView refills
 * that holder for each cursor row. Checkbox toggles are written to ContactSelectionStore under
 * ContactListFragment.selectedMode, and bindView reads the same store to restore each row's check
 * state unless the host is SelectContactActivity, where the checkbox is hidden.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactCursorAdapter extends CursorAdapter implements Filterable {
    /**
     * Child views found once in newView and stored as the row's tag, so bindView can refill a
     * recycled row without calling findViewById again.
     */
    public static class ContactViewHolder {
        TextView nameView;
        TextView phoneView;
        ImageView avatarView;
        TextView firstLetterView;
        TextView secondLetterView;
        RelativeLayout headerLayout;
        CheckBox checkBox;
    }

    /**
     * Stores 1 when checked and 0 when unchecked for the contact id kept in the checkbox tag,
     * under the current ContactListFragment.selectedMode; nothing is stored when the adapter was
     * built without a callback fragment.
     */
    public class ContactCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
            if (callback != null) {
                // bindView sets this tag to the row's contact id before it attaches the listener.
                String contactId = (String) buttonView.getTag();
                if (isChecked) {
                    ContactSelectionStore selectionStore = ContactSelectionStore.getInstance(context);
                    selectionStore.updateSelection(contactId, ContactListFragment.selectedMode, 1);
                }
                else {
                    ContactSelectionStore selectionStore = ContactSelectionStore.getInstance(context);
                    selectionStore.updateSelection(contactId, ContactListFragment.selectedMode, 0);
                }
            }
        }
    }

    private LayoutInflater inflater;
    private ContentResolver contentResolver;
    private Activity activity;
    private Context context;
    /**
     * Only checked for null by the checkbox listener: with no fragment, toggles are not saved.
     */
    private ContactListFragment callback;

    /*** The columns we are interested in from the database */
    public static final String[] PHONE_PROJECTION = new String[] {
        Contacts.Phones._ID, // 0
        Contacts.Phones.NAME, // 1
        Contacts.Phones.NUMBER, // 2
        Contacts.Phones.PERSON_ID // 3
    };

    /**
     * Order matters: bindView reads display name at 1, number at 2 and contact id at 4 (the
     * person id at 3 in PHONE_PROJECTION).
     */
    public static final String[] DATA_PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Phone._ID, // 0
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY, // 1 - Display name
        ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, // 3
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID // 4
    };

    public ContactCursorAdapter(Activity activity, Context context, Cursor c, ContactListFragment parent) {
        super(context, c);
        contentResolver = context.getContentResolver();
        inflater = LayoutInflater.from(context);
        this.activity = activity;
        this.context = context;
        this.callback = parent;
        // Sets up the shared ImageLoader that bindView uses for avatars, so it is ready before any
        // row is bound.
        ImageLoader.getInstance().init(CallRecorder.getImageLoader(context));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(view == null) {
            return;
        }
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        // Column 1 holds the display name in both projections.
        String contactName = cursor.getString(1);
        try {
            // Set the name
            holder.nameView.setText(contactName);
            // Set the phone number
            holder.phoneView.setText(cursor.getString(2));
        }
        catch (Exception e) {
            CrashReporter.recordException(e);
        }

        // The legacy projection has no lookup key, so its person id sits at 3. The id also serves
        // as the image key passed to displayImage and as the selection key for the checkbox.
        String contactId = cursor.getString(SdkVersion.legacyContacts ? 3 : 4);
        // A recycled row still shows the previous contact's picture, so it is cleared before the
        // new image loads.
        holder.avatarView.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(contactId, holder.avatarView, CallRecorder.getDisplayOptions());
        try {
            // Initials come from the first two whitespace-separated words: "Ann Marie Lee" gives
            // "A" and "M", "Bob" gives only "B", and a null or empty name shows "?".
            if (contactName == null || contactName.length() == 0) {
                holder.firstLetterView.setText("?");
                holder.secondLetterView.setText("");
            }
            else {
                // Both letters are cleared first because a recycled row may still hold another
                // contact's letters. A leading space, as in " Bob", splits into "" and "Bob", so
                // only the second letter ("B") is set.
                holder.firstLetterView.setText("");
                holder.secondLetterView.setText("");
                String[] contactNames = contactName.split("\\s+");
                if (contactNames != null) {
                    if ((contactNames.length > 0) && contactNames[0] != null && (contactNames[0].length() > 0)) {
                        holder.firstLetterView.setText(contactNames[0].substring(0, 1));
                    }
                    if ((contactNames.length > 1) && contactNames[1] != null && (contactNames[1].length() > 0)) {
                        holder.secondLetterView.setText(contactNames[1].substring(0, 1));
                    }
                }
            }
        }
        catch (Exception e) {
            CrashReporter.recordException(e);
        }
        // In contact picking mode, rows are tapped rather than checked, so the checkbox is hidden
        // and the row gets a ripple background.
        if (activity instanceof SelectContactActivity) {
            holder.checkBox.setVisibility(View.GONE);
            holder.headerLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_list_item));
        }
        else {
            holder.checkBox.setTag(contactId);
            // The old listener is removed before setChecked, so restoring the stored state does
            // not fire onCheckedChanged and write it back, possibly under the id of the contact
            // this recycled row showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            ContactSelectionStore selectionStore = ContactSelectionStore.getInstance(this.context);
            boolean isSelected = selectionStore.isSelected(contactId, ContactListFragment.selectedMode);
            if (isSelected) {
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setOnCheckedChangeListener(new ContactCheckedChangeListener());

            holder.headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row to its parent itself.
        final View view = inflater.inflate(R.layout.contact_row, parent, false);

        final ContactViewHolder holder = new ContactViewHolder();
        holder.nameView = view.findViewById(R.id.user_name);
        holder.phoneView = view.findViewById(R.id.phone_number);
        holder.avatarView = view.findViewById(R.id.avatar_image);
        holder.checkBox = view.findViewById(R.id.check_contact);
        holder.firstLetterView = view.findViewById(R.id.first_letter);
        holder.secondLetterView = view.findViewById(R.id.second_letter);
        holder.headerLayout = view.findViewById(R.id.joke_row_header);

        view.setTag(holder);

        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A provider set through setFilterQueryProvider takes precedence over the built-in query.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        StringBuilder buffer = null;
        String[] args = null;
        // A null constraint leaves the selection and args null, so every phone row is returned.
        // For "jo", both args become "JO*": the upper-cased name must start with JO, and the
        // number must start with the typed text as it stands, so "555" matches numbers beginning
        // with 555.
        if (constraint != null) {
            if (SdkVersion.legacyContacts)
            {
                buffer = new StringBuilder();
                buffer.append("UPPER(");
                buffer.append(Contacts.Phones.NAME);
                buffer.append(") GLOB ? ");
                buffer.append(" OR ");
                buffer.append(Contacts.Phones.NUMBER);
                buffer.append(" GLOB ?");
            }
            else {
                buffer = new StringBuilder();
                buffer.append("UPPER(");
                buffer.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);
                buffer.append(") GLOB ? ");
                buffer.append(" OR ");
                buffer.append(ContactsContract.CommonDataKinds.Phone.NUMBER);
                buffer.append(" GLOB ?");
            }

            args = new String[] {
                constraint.toString().toUpperCase() + "*" ,
                constraint.toString().toUpperCase() + "*"
            };
        }

        if (SdkVersion.legacyContacts) {
            // The legacy branch uses PHONE_PROJECTION, whose person id at 3 is what bindView reads
            // in this mode.
            return contentResolver.query(Contacts.Phones.CONTENT_URI, PHONE_PROJECTION, buffer == null ? null : buffer.toString(), args, Contacts.People.DEFAULT_SORT_ORDER);
        }
        else {
            return contentResolver.query(
                Uri.parse("content://com.android.contacts/data/phones"),
                DATA_PROJECTION,
                buffer == null ? null : buffer.toString(),
                args,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " ASC");
        }
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Column 2 is the phone number in both projections, so choosing a filtered suggestion
        // inserts the number.
        return cursor.getString(2);
    }
}
