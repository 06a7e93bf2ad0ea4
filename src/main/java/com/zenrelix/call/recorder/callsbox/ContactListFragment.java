/*
 * Shows the device contacts in a list under a radio group that picks one of three recording modes.
 * onCreateView inflates the layout, restores the stored mode into the radio group, the three
 * labels and the static selectedMode, and starts a contact load. When AppSettings reports contacts
 * as not ready, it also registers a local broadcast receiver for the contacts-loaded intent, and
 * onRecordingStatus retries the load. ContactsLoader hands a cursor to showContacts, which takes
 * ownership of it and builds the adapter. The checked-change listener stores each new mode and
 * redraws the list, and onDestroy unregisters the receiver and closes the cursor.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import tasks.ContactsLoader;

public class ContactListFragment extends Fragment implements RecordingStateListener {

    View rootView = null;
    private ListView contactList = null;
    private ContactCursorAdapter adapter = null;
    private RadioGroup callTypeGroup;
    private TextView instructionsText;
    private Context appContext;
    ProgressBar loadingProgress;
    /**
     * The cursor behind the current adapter. The fragment owns it and closes it when a different
     * cursor replaces it or in onDestroy.
     */
    Cursor cursor;
    private int pendingCount = 0;

    TextView firstLabel;
    TextView secondLabel;
    TextView thirdLabel;

    ContactsReceiver receiver = null;
    WeakHandler contactsLoadListener;
    androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager = null;
    /**
     * Set only when onCreateView registers the receiver, at the same time as receiver and
     * localBroadcastManager, so onDestroy unregisters only what was registered.
     */
    boolean receiverRegistered = false;

    private boolean loadPending = false;
    /**
     * Turns true once showContacts has run to its end, even when the cursor was null or empty and
     * no adapter was built.
     */
    boolean adapterSet = false;

    // index of the checked call type option (0, 1 or 2)
    public static int selectedMode = 0;

    public static ContactListFragment newInstance(String param1, String param2) {
        return new ContactListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does nothing while AppSettings reports no contacts. Otherwise it hands a
     * ContactsCursorLoader to ContactsLoader, and the resulting cursor arrives in showContacts. It
     * is called from onCreateView and again from onRecordingStatus.
     */
    private void loadContacts() {
        if (AppSettings.getInstance().hasContacts()) {
            ContactsLoader contactsLoader = new ContactsLoader();
            contactsLoader.execute(new ContactsCursorLoader(getActivity()), cursor -> showContacts(cursor));
        }
    }

    private void showContacts(Cursor cursor) {
        if (DebugFlags.DEBUG) {
            Log.d("ContactListFragment", "Set adapter");
        }

        // A cursor from an earlier view is closed; one that arrives after the fragment is gone is
        // closed and not shown.
        if (this.cursor != null && this.cursor != cursor && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        // isAdded is false once the fragment has left its activity, so the new cursor has no list
        // to feed and is released here.
        if (!isAdded()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // From here this.cursor owns the new cursor, and the next showContacts or onDestroy closes
        // it.
        this.cursor = cursor;

        if (cursor != null) {
            try {
                // An empty cursor leaves the list with no adapter, so filterContacts and
                // clearFilter then do nothing and mode changes redraw nothing.
                if (cursor.getCount() > 0) {
                    adapter = new ContactCursorAdapter(getActivity(), getActivity().getApplicationContext(), this.cursor, ContactListFragment.this);
                    contactList.setAdapter(adapter);
                }
            } catch (Exception e) {
                Log.e("ContactListFragment", "checkAdapter err", e);
            }

        }

        // The progress bar is hidden whatever the outcome, including a null cursor or an exception
        // while building the adapter.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }

        adapterSet = true;
    }

    /**
     * This is the RecordingStateListener method, and its arguments are ignored. Contacts load at
     * most once this way, because adapterSet blocks any reload after showContacts has run.
     */
    @Override
    public void onRecordingStatus(int recnum, int count, int fileNameId) {
        Log.i("ContactListFragment", "RECEIVED CONTACTS_LOADED");
        try {
            if (!adapterSet) {
                Log.i("ContactListFragment", "SETTING ADAPTER");
                loadContacts();
            } else {
                Log.i("ContactListFragment", "NOT SETTING ADAPTER");
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Hands the text to the adapter's Filter, which filters in the background and publishes later.
     * Before an adapter exists, the call is ignored.
     */
    public void filterContacts(String filter) {
        try {
            if (adapter != null) {
                adapter.getFilter().filter(filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so no layout params from the container are applied to the
        // root view.
        rootView = inflater.inflate(R.layout.contact_list, null);

        contactList = rootView.findViewById(R.id.contact_list);

        ViewCompat.setNestedScrollingEnabled(contactList, true);

        // When contacts are not ready, the broadcast on AppConstants.contactsLoadedIntent later
        // leads to the load. When they are ready, the loadContacts call below starts it directly.
        boolean hasContacts = AppSettings.getInstance().hasContacts();
        if (!hasContacts) {
            Log.e("ContactListFragment", "REGISTERING_RECEIVER");
            receiverRegistered = true;
            // Kept in a field: the receiver holds the handler only weakly.
            contactsLoadListener = new WeakHandler(ContactListFragment.this);
            receiver = new ContactsReceiver(contactsLoadListener);
            localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity());
            IntentFilter intentFilter = new IntentFilter(AppConstants.contactsLoadedIntent);

            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
        appContext = getActivity().getApplicationContext();
        instructionsText = rootView.findViewById(R.id.detail_incstructions);
        callTypeGroup = rootView.findViewById(R.id.rg_call_type);
        callTypeGroup.setOnCheckedChangeListener(checkedListener);
        // The stored mode is 1..3, while the static selectedMode is 0..2; for example, a stored
        // "3" checks rb3 and sets the static field to 2.
        // Integer.parseInt throws NumberFormatException for a non-numeric stored value, and
        // nothing here catches it.
        int storedMode = Integer.parseInt(ContactSelectionStore.getInstance(appContext).getRecordingType());

        firstLabel = rootView.findViewById(R.id.label1);
        secondLabel = rootView.findViewById(R.id.label2);
        thirdLabel = rootView.findViewById(R.id.label3);

        // A stored 999 is treated as mode 1. Any other value outside 1..3 checks no button and
        // leaves selectedMode and the labels as they were.
        if (storedMode == 999) {
            storedMode = 1;
        }
        if (storedMode == 1) {
            ContactListFragment.selectedMode = 0;
            callTypeGroup.check(R.id.rb1);
            instructionsText.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
            firstLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
            secondLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
            thirdLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
        } else if (storedMode == 2) {
            ContactListFragment.selectedMode = 1;
            callTypeGroup.check(R.id.rb2);
            instructionsText.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
            firstLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
            secondLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
            thirdLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
        }

        if (storedMode == 3) {
            ContactListFragment.selectedMode = 2;
            callTypeGroup.check(R.id.rb3);
            instructionsText.setText(getResources().getString(R.string.detail_instructions_record_contacts));
            firstLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
            secondLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
            thirdLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
        }

        // Looked up before loadContacts so that showContacts can hide it.
        loadingProgress = rootView.findViewById(R.id.loadingprogress);

        loadContacts();

        FrameLayout frameLayout = rootView.findViewById(R.id.filter_not_available);
        if (frameLayout != null) {
            // The filter_not_available overlay is shown only on API 28 (Android 9) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                frameLayout.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Maps the buttons in the other direction: rb1, rb2 and rb3 set selectedMode 0, 1 and 2 and
     * store "1", "2" and "3". Because this listener is attached before onCreateView calls
     * callTypeGroup.check, restoring a mode that differs from the layout's initially checked
     * button also runs through here and writes the same value back to the store.
     */
    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb1) {
                ContactListFragment.selectedMode = 0;
                ContactSelectionStore.getInstance(getAppContext()).setRecordingType("" + 1);
                getInstructionsText().setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
                // Redraws the visible rows after the mode change. It is skipped when no adapter
                // has been built yet.
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }

                firstLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
                secondLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
                thirdLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));

            } else if (checkedId == R.id.rb2) {
                ContactListFragment.selectedMode = 1;
                ContactSelectionStore.getInstance(getAppContext()).setRecordingType("" + 2);
                getInstructionsText().setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }

                firstLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
                secondLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
                thirdLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));

            } else if (checkedId == R.id.rb3) {
                ContactListFragment.selectedMode = 2;
                ContactSelectionStore.getInstance(getAppContext()).setRecordingType("" + 3);
                getInstructionsText().setText(getResources().getString(R.string.detail_instructions_record_contacts));
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }

                firstLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
                secondLabel.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
                thirdLabel.setTextColor(getResources().getColor(R.color.text_color_gray));

            }
        }
    };

    private ContactCursorAdapter getAdapter() {
        return adapter;
    }

    private Context getAppContext() {
        return appContext;
    }


    private TextView getInstructionsText() {
        return instructionsText;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove the listener.
        if (receiverRegistered) {
            localBroadcastManager.unregisterReceiver(receiver);
            Log.e("ContactListFragment", "UNREGISTERING_RECEIVER");
        }

        try {
            // this.cursor can already be closed: when showContacts returns early because the
            // fragment is not added, it has closed the old cursor without replacing it. The
            // isClosed check avoids closing it twice.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the adapter's filter with empty text, and does nothing before an adapter exists.
     */
    public void clearFilter() {
        try {
            if (adapter != null) {
                adapter.getFilter().filter("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
