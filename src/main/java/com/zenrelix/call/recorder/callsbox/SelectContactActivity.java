/*
 * Lets the user pick a phone contact to attach to the recording file named by the "file" extra.
 * The contact can come from a cursor-backed list of all phone numbers or from a horizontal row of
 * recently picked contacts. onCreate queries the contacts provider once and wraps the cursor in
 * ContactAdapter, and the search box narrows that list through the adapter's filter. Either way of
 * picking ends in selectContact, which writes the contact through CallDataManager, moves it to the
 * front of a JSON-stored suggestion list capped at ten, returns RESULT_OK and finishes. The cursor
 * stays open until onDestroy closes it.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SelectContactActivity extends FragmentActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    private RecyclerView suggestedList;
    /**
     * Suggestions as loaded in onCreate. onClick indexes into this list by adapter position, so it
     * must stay the same list the adapter shows; saveSuggestion works on a fresh copy and leaves
     * it unchanged.
     */
    private ArrayList<SuggestedContact> suggestedContacts;
    private ListView contactList = null;
    private TextView emptyView;
    /**
     * Cursor produced by queryContacts and owned by this activity, which closes it in onDestroy;
     * it stays null if the query threw.
     */
    private Cursor contactCursor;
    /**
     * Stays null until updateContactList finds at least one row; filtering checks for null, and
     * item clicks catch the failure.
     */
    private ContactAdapter contactAdapter = null;
    private EditText searchBox;
    private String recordingFile;
    /**
     * Trimmed text of the last search that was applied; starting empty means typing only spaces
     * never triggers a filter.
     */
    private String lastQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 26 exactly no orientation is requested, so the screen follows the device there;
        // every other level is held in portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) { // API 26 Android 8 Oreo
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set before anything else so that every exit not going through selectContact reports a
        // cancel, including the early finish below and the back button.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no recording to update, so the activity closes before inflating
        // any layout.
        if (extras == null) {
            finish();
            return;
        }
        recordingFile = extras.getString("file");

        setContentView(R.layout.select_contact_activity);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        contactList = findViewById(R.id.contact_list);
        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        searchBox = findViewById(R.id.search);
        searchBox.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start, int before, int count) {
                        // Trimmed, so "bob " and "bob" count as the same query, and an edit that
                        // only adds or removes surrounding spaces is skipped by the lastQuery
                        // check.
                        String searchKey = searchBox.getText().toString().trim();
                        if (!lastQuery.equals(searchKey)) {
                            lastQuery = searchKey;
                            if (searchKey.length() > 0) {
                                filterContacts(searchKey);
                            } else {
                                showAllContacts();
                            }
                            // Each new filter result is shown from its first match.
                            contactList.setSelection(0);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

        contactList.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Any drag or fling hides the soft keyboard; returning to idle does
                        // nothing.
                        if (scrollState != SCROLL_STATE_IDLE) {
                            hideKeyboard();
                        }
                    }

                    @Override
                    public void onScroll(
                            AbsListView absListView,
                            int firstVisibleItem,
                            int visibleItemCount,
                            int totalItemCount) {
                        // NOOP
                    }
                });

        contactList.setOnItemClickListener(this);

        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(this::onBackClicked);

        // The query and adapter setup run synchronously on the main thread, so the progress bar is
        // set back to GONE within this same onCreate call.
        updateContactList();
        progressBar.setVisibility(View.GONE);

        LinearLayout suggestedContactsLayout =
                findViewById(R.id.suggested_contacts_layout);
        // A null result means no suggestion was ever saved, and the row stays hidden. The activity
        // is passed as each suggestion's click listener, handled in onClick.
        suggestedContacts = loadSuggestedContacts();
        if (suggestedContacts != null) {
            suggestedList = findViewById(R.id.suggested_contacts_list);
            LinearLayoutManager llManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            suggestedList.setLayoutManager(llManager);
            SuggestedContactAdapter suggestedContactAdapter =
                    new SuggestedContactAdapter(
                            this,
                            suggestedContacts,
                            this);
            suggestedList.setAdapter(suggestedContactAdapter);
            suggestedContactsLayout.setVisibility(View.VISIBLE);
        } else {
            suggestedContactsLayout.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // Only hide when some view has focus
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press clears a non-empty search, and the text watcher then restores the
        // full list; only a back press with an empty search leaves the screen.
        if (searchBox != null) {
            String searchText = this.searchBox.getText().toString().trim();

            if (!searchText.isEmpty()) {
                searchBox.setText("");
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter item is the shared cursor moved to the clicked row. Name and number sit
            // at columns 1 and 2 in both projections. The value passed on as lookupKey is the
            // "person" column (3) on the legacy provider and "contact_id" (4) on the newer one,
            // not "lookup" at 3.
            Cursor cursor = (Cursor) contactAdapter.getItem(position);
            if (cursor != null) {
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                String lookupKey = cursor.getString(SdkVersion.legacyContacts ? 3 : 4);
                selectContact(name, number, lookupKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    private void selectContact(String name, String number, String lookupKey) {
        // Order matters: the recording is updated and the suggestion saved before finish, and the
        // result carries no data, so the caller sees only RESULT_OK.
        CallDataManager.getInstance()
                .updateContact(this, recordingFile, name, number, lookupKey);
        saveSuggestion(name, number, lookupKey);
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the adapter only when the query returned rows; an empty or failed query shows the
     * empty view instead, and contactAdapter stays null. Exceptions here are dropped without
     * logging.
     */
    private void updateContactList() {
        queryContacts();
        try {
            if (contactCursor != null && contactCursor.getCount() > 0) {
                contactAdapter =
                        new ContactAdapter(
                                this, this.getApplicationContext(), contactCursor, null);
                contactList.setAdapter(contactAdapter);
                emptyView.setVisibility(View.GONE);

                contactList.setSelection(0);
                contactList.setVisibility(View.VISIBLE);
            } else {
                contactList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // NOOP
        }
    }

    private void filterContacts(String s) {
        try {
            if (contactAdapter != null) {
                // The adapter's own filter does the matching on the cursor; errors are only
                // printed.
                contactAdapter.getFilter().filter(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAllContacts() {
        try {
            if (contactAdapter != null) {
                // Filtering with an empty string is how the full list is brought back after a
                // search is cleared.
                contactAdapter.getFilter().filter("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both projections keep the name at column 1 and the number at column 2, which onItemClick
     * relies on, and both sort by name ascending. If the query throws, contactCursor keeps its
     * earlier value, null on the first call.
     */
    private void queryContacts() {
        try {
            if (SdkVersion.legacyContacts) {
                contactCursor =
                        getContentResolver()
                                .query(
                                        Contacts.Phones.CONTENT_URI,
                                        new String[] {"_id", "name", "number", "person"},
                                        null,
                                        null,
                                        "name ASC");
            } else {
                contactCursor =
                        getContentResolver()
                                .query(
                                        Uri.parse("content://com.android.contacts/data/phones"),
                                        new String[] {
                                            "_id",
                                            "display_name",
                                            "data1",
                                            "lookup",
                                            "contact_id"
                                        },
                                        null,
                                        null,
                                        "display_name ASC");
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Returns null when no suggestion JSON has been stored; otherwise Gson parses it into a new
     * list each call.
     */
    private ArrayList<SuggestedContact> loadSuggestedContacts() {
        String json = AppSettings.getInstanceWithContext(this).getSuggestedContactsJson();
        if (json != null) {
            Gson gson = new Gson();
            return gson.fromJson(
                    json, new TypeToken<ArrayList<SuggestedContact>>() {}.getType());
        }
        return null;
    }

    private void saveSuggestedContacts(ArrayList<SuggestedContact> suggestedContacts) {
        Gson gson = new Gson();
        String json = gson.toJson(suggestedContacts);
        AppSettings.getInstanceWithContext(this).setSuggestedContactsJson(json);
    }

    /**
     * Keeps a most-recent-first list. A saved entry matches only when name, number and id are all
     * equal. For example, with [A, B, C] saved, picking C gives [C, A, B]; picking A, already
     * first, returns without saving. A new pick when exactly ten are saved drops the last entry,
     * so the list stays at ten.
     */
    private void saveSuggestion(String name, String number, String lookupKey) {
        try {
            int foundIndex = -1;
            ArrayList<SuggestedContact> savedContacts = loadSuggestedContacts();
            if (savedContacts != null) {
                for (int i = 0; i < savedContacts.size(); i++) {
                    SuggestedContact candidate = savedContacts.get(i);
                    if (candidate != null
                            && candidate.getName() != null
                            && candidate.getName().equals(name)
                            && candidate.getNumber() != null
                            && candidate.getNumber().equals(number)
                            && candidate.getContactId() != null
                            && candidate.getContactId().equals(lookupKey)) {
                        foundIndex = i;
                        break;
                    }
                }
                if (foundIndex != -1) {
                    if (foundIndex == 0) return;
                    savedContacts.remove(foundIndex);
                } else if (savedContacts.size() == 10) {
                    savedContacts.remove(9);
                }
                SuggestedContact suggestion = new SuggestedContact();
                suggestion.setName(name);
                suggestion.setNumber(number);
                suggestion.setContactId(lookupKey);
                savedContacts.add(0, suggestion);
            } else {
                // First pick ever: the stored list starts with this one entry.
                savedContacts = new ArrayList<>(1);
                SuggestedContact suggestion = new SuggestedContact();
                suggestion.setName(name);
                suggestion.setNumber(number);
                suggestion.setContactId(lookupKey);
                savedContacts.add(suggestion);
            }
            saveSuggestedContacts(savedContacts);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The cursor may be null if the query failed or the activity finished early for
            // missing extras.
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Handles clicks on suggestion item views. getChildAdapterPosition maps the clicked view to
     * its index in suggestedContacts and returns NO_POSITION for a view that is not bound to an
     * item.
     */
    @Override
    public void onClick(View v) {
        try {
            if (suggestedList != null && suggestedContacts != null) {
                int itemPosition = suggestedList.getChildAdapterPosition(v);
                if (itemPosition != RecyclerView.NO_POSITION) {
                    SuggestedContact selection = suggestedContacts.get(itemPosition);
                    selectContact(selection.getName(), selection.getNumber(), selection.getContactId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the PIN is required, the PIN screen opens, the main screen's long-press menu is
        // closed, and this screen finishes, so the pick ends as cancelled.
        if (PinLockManager.shouldShowPin(getApplicationContext())) {
            final Intent unlockIntent = new Intent(this, PinEntryDialog.class);
            startActivity(unlockIntent);
            try {
                CallRecorder.getInstance().closeLongpressMenu(0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the shouldShowPin check in onResume.
        PinLockManager.markUnlocked();
    }
}
