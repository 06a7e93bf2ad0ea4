/*
 * Binds contact phone rows from a Cursor to list rows showing name, number, avatar, two initials
 * and, outside SelectContactActivity, a selection checkbox. newView inflates a row and caches its
 * child views in a ContactViewHolder tag; bindView reads columns by position from PHONE_PROJECTION
 * or DATA_PROJECTION, chosen by ContactsFlags.IS_LEGACY_SDK, and fills the holder. Filtering calls
 * runQueryOnBackgroundThread, which queries the matching contacts provider with a prefix GLOB on
 * name or number. Checkbox changes go through ContactCheckListener into ContactSelectionStore,
 * keyed by contact id and ContactListFragment.selectedMode, and bindView reads that store to
 * restore each row's state.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

/**
 * Adapts a phone Cursor into a linear list
 * with contact's name and phone number.
 */
public class ContactAdapter extends CursorAdapter implements Filterable {
    private LayoutInflater inflater;
    private ContentResolver resolver;
    private Context context;
    private Activity activity;
    private ContactListFragment listener;

    /**
     * The ImageLoader singleton is initialized here with the configuration from
     * CallRecorder.getImageLoader, so it is set up before bindView calls displayImage.
     */
    public ContactAdapter(final Activity activity, Context context, Cursor c, ContactListFragment listener) {
        super(context, c);
        this.resolver = context.getContentResolver();
        this.inflater = LayoutInflater.from(context);
        this.activity = activity;
        this.context = context;
        this.listener = listener;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(CallRecorder.getImageLoader(context));
    }

    /**
     * On bind it displays name and phone number.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are read by index and rely on DATA_PROJECTION order: 1 is the name, 2 the
        // number, 4 the contact id (3, the person id, in the four-column PHONE_PROJECTION).
        if (view == null) {
            // A null row view has no holder to fill, so binding is skipped.
            return;
        }
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        String contactName = cursor.getString(1);
        // A failure while setting the name or number goes to CrashReporter.recordException, and
        // binding still continues with the avatar, initials and checkbox.
        try {
            holder.nameView.setText(contactName);
            String phoneNumber = cursor.getString(2);
            holder.numberView.setText(phoneNumber);
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
        }
        String contactId = cursor.getString(ContactsFlags.IS_LEGACY_SDK ? 3 : 4);
        // Clearing the drawable first stops a recycled row from showing the previous contact's
        // avatar while the asynchronous load runs; the contact id string is the image key given to
        // displayImage.
        holder.avatarView.setImageDrawable(null);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(contactId, holder.avatarView, CallRecorder.getDisplayOptions());
        try {
            // Initials are the first characters of the first two whitespace-separated name parts:
            // "Ann Marie Lee" gives A and M, "Cher" gives C and a blank. A leading space, as in "
            // Bob", yields an empty first part, so only the second view shows B. A null or empty
            // name shows ?.
            if (contactName != null && contactName.length() != 0) {
                // Both letters are blanked first so initials left from a recycled row do not
                // remain when this name has fewer parts.
                holder.firstLetterView.setText("");
                holder.secondLetterView.setText("");

                String[] nameParts = contactName.split("\\s+");

                if (nameParts != null && nameParts.length > 0) {
                    if (nameParts[0] != null && nameParts[0].length() > 0) {
                        holder.firstLetterView.setText(nameParts[0].substring(0, 1));
                    }
                    if (nameParts.length > 1) {
                        if (nameParts[1] != null && nameParts[1].length() > 0) {
                            holder.secondLetterView.setText(nameParts[1].substring(0, 1));
                        }
                    }
                }
            } else {
                holder.firstLetterView.setText("?");
                holder.secondLetterView.setText("");
            }
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
        }
        // In SelectContactActivity the checkbox is hidden and the row gets a ripple background; in
        // any other activity the checkbox carries the contact id that ContactCheckListener reads.
        if (activity instanceof SelectContactActivity) {
            holder.checkBox.setVisibility(View.GONE);
            holder.headerLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_list_item));
        } else {
            holder.checkBox.setTag(contactId);
            // The listener is removed before setChecked so that restoring a recycled row writes
            // nothing to ContactSelectionStore. It is reattached afterwards.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (ContactSelectionStore.getInstance(this.context).isSelected(contactId, ContactListFragment.selectedMode)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setOnCheckedChangeListener(new ContactCheckListener());
            holder.headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Called only when no recyclable row exists; the holder stored as the view tag lets
        // bindView skip findViewById on every rebind.
        final View view = inflater.inflate(R.layout.contact_row, parent, false);

        ContactViewHolder holder = new ContactViewHolder();
        holder.nameView = view.findViewById(R.id.user_name);
        holder.numberView = view.findViewById(R.id.phone_number);
        holder.avatarView = view.findViewById(R.id.avatar_image);
        holder.checkBox = view.findViewById(R.id.check_contact);
        holder.firstLetterView = view.findViewById(R.id.first_letter);
        holder.secondLetterView = view.findViewById(R.id.second_letter);
        holder.headerLayout = view.findViewById(R.id.joke_row_header);

        view.setTag(holder);

        return view;
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Column 2, the phone number, is what the filter reports as the text for a chosen row.
        return cursor.getString(2);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A FilterQueryProvider set on the adapter replaces the built-in query entirely.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        StringBuilder buffer = null;
        String[] args = null;
        // With constraint jo both arguments become JO*, matching names that start with JO in any
        // case, or numbers starting with JO; the name is uppercased in SQL and the pattern in Java
        // because GLOB is case-sensitive. A null constraint leaves selection and arguments null,
        // returning every phone row.
        if (constraint != null) {
            buffer = new StringBuilder();
            if (ContactsFlags.IS_LEGACY_SDK) {
                buffer.append("UPPER(");
                buffer.append(Contacts.Phones.NAME);
                buffer.append(") GLOB ? ");
                buffer.append(" OR ");
                buffer.append(Contacts.Phones.NUMBER);
                buffer.append(" GLOB ?");
            } else {
                buffer.append("UPPER(");
                buffer.append(Phone.DISPLAY_NAME);
                buffer.append(") GLOB ? ");
                buffer.append(" OR ");
                buffer.append(Phone.NUMBER);
                buffer.append(" GLOB ?");
            }


            args = new String[]{constraint.toString().toUpperCase() + "*",
                    constraint.toString().toUpperCase() + "*"};
        }
        // Each branch uses the projection whose column order bindView expects, sorted ascending by
        // name or display_name.
        if (ContactsFlags.IS_LEGACY_SDK) {
            return resolver.query(Contacts.Phones.CONTENT_URI,
                    PHONE_PROJECTION,
                    buffer == null ? null : buffer.toString(), args,
                    "name ASC");
        }

        return resolver.query(
                Phone.CONTENT_URI,
                DATA_PROJECTION,
                buffer == null ? null : buffer.toString(), args,
                "display_name ASC");

    }

    /**
     * Four columns; index 3, the person id, is the id bindView uses in the legacy case.
     */
    public static final String[] PHONE_PROJECTION = new String[]{
            Contacts.Phones._ID,
            Contacts.Phones.NAME,
            Contacts.Phones.NUMBER,
            Contacts.Phones.PERSON_ID
    };
    /**
     * Five columns; index 4, the contact id, is the id bindView uses otherwise, and LOOKUP_KEY at
     * index 3 is not read in this class.
     */
    public static final String[] DATA_PROJECTION = new String[]{
            Phone._ID,
            Phone.DISPLAY_NAME,
            Phone.NUMBER,
            Phone.LOOKUP_KEY,
            Phone.CONTACT_ID
    };

    /**
     * Optimization used to improve performance of ListView
     * by keeping references to the interesting {@code View}s.
     */
    public static class ContactViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView avatarView;
        CheckBox checkBox;
        RelativeLayout headerLayout;
        TextView secondLetterView;
        TextView firstLetterView;
    }

    /**
     * Writes 1 when checked and 0 when unchecked for the tagged contact id under the current
     * ContactListFragment.selectedMode; nothing is written when the adapter was built with a null
     * listener.
     */
    public class ContactCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (listener != null) {
                String contactId = (String) buttonView.getTag();
                if (isChecked) {
                    ContactSelectionStore.getInstance(context).updateSelection(contactId, ContactListFragment.selectedMode, 1);
                } else {
                    ContactSelectionStore.getInstance(context).updateSelection(contactId, ContactListFragment.selectedMode, 0);

                }
            }
        }
    }
}
