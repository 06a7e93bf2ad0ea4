/*
 * Drives the recordings screen (CallRecorder) end to end under Robolectric. Each test writes
 * recording files and their callbox rows, starts the screen, and acts through clicks, long
 * presses, the player panel, the note and contact screens and the week graph. setUp grants
 * permissions, runs AsyncTasks inline, gives every media file 65 s, installs an in-memory contacts
 * provider, pins the clock to today's noon and resets process statics. The helpers lay lists out
 * so view holders exist, render a tab as text, and pump the main looper; await also sleeps for
 * work done on other threads.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** The main screen (CallRecorder) driven with recording files and contacts made here. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Milliseconds in 24 hours; tests step whole days back from now with it.
     */
    static final long DAY = 86400000L;
    Application app;
    /**
     * The default and favourites recording folders, taken from AppSettings after the reset.
     */
    File all, fav;
    /**
     * Noon of the day the test runs, also set as the framework clock.
     */
    long now;
    CallRecorder act;

    /** The phone's contacts: Anna Smith (+1555001, id 11) and Bob Jones (+1555002, id 12). */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database created once per provider instance; LegacyContacts replaces its
         * table.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE p (_id INTEGER PRIMARY KEY, display_name, data1, lookup, contact_id)");
            // contact_id holds the ids 11 and 12 that the tests expect in stored picks and ticks.
            db.execSQL("INSERT INTO p VALUES (1, 'Anna Smith', '+1555001', 'a', '11'), (2, 'Bob Jones', '+1555002', 'b', '12')");
            return true;
        }

        /**
         * Phone-lookup URIs take the number as their last path segment and match it exactly
         * against data1, so "+1555001" finds Anna. For these the caller's selection and sort are
         * ignored. Any other URI has its selection and sort passed straight to the table.
         */
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            if (uri.getPath().startsWith("/phone_lookup/")) {
                return db.query("p", proj, "data1 = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
            }
            return db.query("p", proj, sel, args, null, null, sort);
        }

        /**
         * The provider is read-only: writes do nothing and report nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        // AsyncTasks run synchronously on the posting thread, so their results are in place when
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 65000 ms duration. This matches the "65" s written into rows
        // and the "01:05" shown for them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Registered under the authority the contacts queries use, so lookups reach the Contacts
        // table above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Calendar noon = Calendar.getInstance(); // recordings made today stay today whatever the hour
        noon.set(Calendar.HOUR_OF_DAY, 12);
        now = noon.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(now); // the framework's clock (DateUtils.isToday) on the same day
        // Skips the first-run flow so start() lands directly on the lists.
        AppSettings.getInstance(app).setFirstRun(false);
        AppSettings.getInstance(app).setUseVisualizer(false); // no audio effects under Robolectric
        // Must run after the settings calls above. Otherwise AppSettings may be one of the statics
        // reset, and the folders read below would come from stale state.
        FreshProcess.reset();
        all = new File(AppSettings.getInstance(app).getScopedDefaultFolder());
        fav = new File(AppSettings.getInstance(app).getScopedFavoritesFolder());
        // mkdirs is a no-op when the folders already exist.
        all.mkdirs();
        fav.mkdirs();
    }

    /** A recording file and its callbox row as the recorder writes them (no name, no note). */
    File rec(File dir, String phone, long time) throws Exception {
        // For example, phone "+1555001" at time T gives "CALLBOX_T_p1555001.mp3"; the '+' is
        // replaced because it is written into a file name.
        File f = new File(dir, "CALLBOX_" + time + "_" + phone.replace("+", "p") + ".mp3");
        try (FileOutputStream o = new FileOutputStream(f)) {
            // 2000 zero bytes. The rename-collision test later checks this length to prove a file
            // was not overwritten.
            o.write(new byte[2000]);
        }
        // The file's modification time is set to the same instant as the row's timestamp, so both
        // sources agree on the day.
        f.setLastModified(time);
        RecordingInfo r = new RecordingInfo();
        r.fullPath = f.getAbsolutePath();
        r.fileName = f.getName();
        r.phone = phone;
        r.type = "inc";
        r.timestamp = "" + time;
        // Seconds as text, shown as 01:05.
        r.duration = "65";
        CallDataManager.getInstance().insertRecording(app, r);
        return f;
    }

    RecordingInfo row(File f) {
        // Looks the row up through the app's own data manager, by path and file.
        return CallDataManager.getInstance().findRecording(f.getAbsolutePath(), f);
    }

    int rows(File f) {
        // Counts rows straight in SQL by FullPath. This makes absence checkable without going
        // through the data manager's lookup.
        try (Cursor c = new CallBoxDbHelper(app).getDatabase().query("callbox", null, "FullPath = ?",
                new String[] {f.getAbsolutePath()}, null, null, null)) {
            return c.getCount();
        }
    }

    void start() {
        // setup() runs create, start, resume and the first layout; idle() then runs whatever those
        // posted to the main looper.
        act = Robolectric.buildActivity(CallRecorder.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for work on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each sleeping 10 ms of real time and advancing the looper 50 ms. That
        // is about 2 s of real time and 10 s of looper time before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    RecordingListFragment tab(int i) {
        // Asks the adapter for the page fragment at index i: 0 is all calls, 1 favourites, 2
        // contacts.
        return act.pagerAdapter.getPageFragment(act.pager, i);
    }

    /** Lays the tab's list out tall enough for every row, and returns the row at pos. */
    CallRowViewHolder row(int tab, int pos) {
        RecyclerView rv = tab(tab).recyclerView;
        // 2000 px is taller than every list these tests build, so each row gets a view holder.
        // findViewHolderForAdapterPosition returns null for positions that were not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        // Positions count header rows too: with one recording per day, 0 is a header, 1 the first
        // recording, 2 the next header and 3 the next recording.
        return (CallRowViewHolder) rv.findViewHolderForAdapterPosition(pos);
    }

    /** The tab's list: "[header]" for day headers, the number for recordings. */
    String list(int tab) {
        StringBuilder b = new StringBuilder();
        for (RecordingInfo r : tab(tab).adapter.getItems()) {
            // For example, two recordings today give "[Today, …] +1555001 +1555002".
            b.append(r.isHeader ? "[" + r.headerText + "]" : r.phone).append(' ');
        }
        return b.toString().trim();
    }

    LongPressMenuFragment menu() {
        // The tag must match the one the screen uses when it adds the long-press menu; a mismatch
        // makes menu() return null.
        return (LongPressMenuFragment) act.getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
    }

    void click(LongPressMenuFragment menu, int id) {
        menu.getView().findViewById(id).performClick();
        idle();
    }

    CallPlayerFragment openPlayer(int pos) {
        // A tap on a row opens the player fragment in the sliding panel holder.
        row(0, pos).fullRowHolder.performClick();
        idle();
        return (CallPlayerFragment) act.getSupportFragmentManager().findFragmentById(R.id.slidepanel_holder);
    }

    static AudioPlayerControl media(CallPlayerFragment player) throws Exception {
        // The fragment's private player field; it is null once a rebuild of the player has failed.
        Field f = CallPlayerFragment.class.getDeclaredField("player");
        f.setAccessible(true);
        return (AudioPlayerControl) f.get(player);
    }

    /** Lets the sliding panel's animation run to its end. */
    void settle() {
        // Draws the whole window each step, so work that only advances while drawing keeps moving.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 60 steps of 20 ms give 1.2 s of looper time.
        for (int i = 0; i < 60; i++) {
            act.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static String header(String day, long time) {
        // Builds the expected header text: a day prefix such as "Today, " followed by the date
        // with weekday and without the year, in the app's locale.
        return day + android.text.format.DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), time,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_YEAR
                        | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    @Test
    public void listsRecordingsNewestFirstByDayWithNamesAndMarks() throws Exception {
        // Three days: today, yesterday and three days back, created out of order to test the
        // sorting.
        File older = rec(all, "+1555009", now - 3 * DAY);
        rec(all, "+1555002", now - DAY);
        File anna = rec(all, "+1555001", now);
        CallDataManager.getInstance().updateNote(app, anna.getAbsolutePath(), "call back");
        // Status 2 is the value this test expects to draw ic_cloud on that row.
        CallDataManager.getInstance().updateSyncStatusByPath(app, older.getAbsolutePath(), 2);
        start();

        assertEquals("[" + header("Today, ", now) + "] +1555001 [" + header("Yesterday, ", now - DAY) + "] +1555002 ["
                + header("", now - 3 * DAY) + "] +1555009", list(0));
        // Expected positions: 0 today's header, 1 Anna, 2 yesterday's header, 3 Bob, 4 the older
        // header, 5 +1555009.
        CallRowViewHolder first = row(0, 1);
        assertEquals("Anna Smith", first.userName.getText().toString());
        assertEquals("+1555001", first.phoneNumber.getText().toString());
        assertEquals("01:05", first.callDuration.getText().toString());
        assertEquals(View.VISIBLE, first.smallNote.getVisibility());
        assertEquals("Bob Jones", row(0, 3).userName.getText().toString());
        assertEquals(View.GONE, row(0, 3).smallNote.getVisibility());
        // With no contact match, the number itself is shown as the name.
        assertEquals("+1555009", row(0, 5).userName.getText().toString()); // not in contacts
        assertEquals(R.drawable.ic_cloud, shadowOf(row(0, 5).cloudIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, tab(0).emptyImage.getVisibility());
        // Favourites hold nothing here, so their empty image shows.
        assertEquals(View.VISIBLE, tab(1).emptyImage.getVisibility());
    }

    @Test
    public void searchFindsNameNumberOrNoteAndClearingRestores() throws Exception {
        File anna = rec(all, "+1555001", now - DAY);
        rec(all, "+1555002", now);
        CallDataManager.getInstance().updateNote(app, anna.getAbsolutePath(), "Pizza order");
        start();
        act.findViewById(R.id.search_button).performClick();
        EditText search = act.findViewById(R.id.search_edit);
        // "BOB" matching "Bob Jones" shows that the name search ignores case. "pizza" below
        // matches the note "Pizza order" the same way.
        search.setText("BOB");
        assertEquals("+1555002", list(0));
        search.setText("+1555001");
        assertEquals("+1555001", list(0));
        search.setText("pizza");
        assertEquals("+1555001", list(0));
        act.findViewById(R.id.button_search_clear).performClick();
        // Cleared: two headers plus two recordings.
        assertEquals(4, tab(0).adapter.getItemCount());
    }

    @Test
    public void playerPlaysPausesSeeksSwitchesSpeakerAndCloses() throws Exception {
        rec(all, "+1555001", now);
        start();
        // Position 1 is Anna's recording under today's header; opening it starts playback at once.
        CallPlayerFragment player = openPlayer(1);
        View v = player.getView();
        assertEquals("Anna Smith", ((TextView) v.findViewById(R.id.user_name)).getText().toString());
        assertTrue(media(player).isPlaying());
        v.findViewById(R.id.av_play).performClick();
        assertFalse(media(player).isPlaying());
        // Each button press is followed by idle() so the seek lands before the next press. The net
        // of two forwards and one rewind is checked as 5000 ms.
        v.findViewById(R.id.av_forward).performClick();
        idle();
        v.findViewById(R.id.av_forward).performClick();
        idle();
        v.findViewById(R.id.av_rew).performClick();
        idle();
        assertEquals(5000, media(player).getCurrentPosition());

        // The switch rebuilds the MediaPlayer on the voice-call stream and asserts that the
        // position carries over.
        act.findViewById(R.id.menu_speaker).performClick(); // to the earpiece, at the same position
        idle();
        assertFalse(AppSettings.getInstance(app).isSpeakerOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(media(player).mediaPlayer).getTheAudioStreamType());
        assertEquals(5000, media(player).getCurrentPosition());

        v.findViewById(R.id.expand_button).performClick();
        settle();
        // The panel is static on CallRecorder, so it is read from the class rather than from act.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, CallRecorder.slidingPanel.getPanelState());
        assertEquals(View.VISIBLE, v.findViewById(R.id.play_controls).getVisibility());
        v.findViewById(R.id.collapse_button).performClick();
        settle();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, CallRecorder.slidingPanel.getPanelState());
        v.findViewById(R.id.close_button).performClick();
        idle();
        // Closing removes the fragment and clears the panel-open flag.
        assertNull(act.getSupportFragmentManager().findFragmentById(R.id.slidepanel_holder));
        assertFalse(CallRecorder.isPanelOpen);
    }

    @Test
    public void floatingMenuSharesMovesToFavouritesAndDeletes() throws Exception {
        File f = rec(all, "+1555001", now);
        File g = rec(all, "+1555002", now - DAY);
        start();
        // Position 3 is g, yesterday's recording.
        openPlayer(3);
        act.findViewById(R.id.menu_share).performClick();
        // The started activity is a chooser, and the share intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is a FileProvider content URI, not a file path, so the receiving app can read
        // it through the provider.
        assertEquals("content://" + AppConstants.fileProviderAuthority + "/external_files/mycallbox/allcalls/" + g.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        act.findViewById(R.id.menu_delete).performClick();
        idle();
        await(() -> rows(g) == 0); // the row goes on another thread
        assertFalse(g.exists());
        // Only today's header and f are left once g is gone.
        assertEquals("[" + header("Today, ", now) + "] +1555001", list(0));

        openPlayer(1);
        long made = f.lastModified();
        act.findViewById(R.id.menu_favorites).performClick();
        act.findViewById(R.id.close_button).performClick();
        idle();
        File moved = new File(fav, f.getName());
        assertFalse(f.exists());
        // Moving must keep the file's time, or the recording would be grouped under a different
        // day.
        assertEquals(made, moved.lastModified());   // the lists order by it, under the row's day
        assertEquals("+1555001", row(moved).phone);
        // All calls is empty after the move: no recordings are left, so no day headers either.
        assertEquals("", list(0));
        assertEquals("[" + header("Today, ", now) + "] +1555001", list(1));
    }

    @Test
    public void longPressSelectsRowsAndTheMenuActsOnAllOfThem() throws Exception {
        File f = rec(all, "+1555001", now);
        File g = rec(all, "+1555002", now - DAY);
        rec(all, "+1555009", now - 2 * DAY);
        // A token with no linked flag leads to the not_linked toast below; linking later allows
        // the upload.
        AppSettings.getInstance(app).setDropboxToken("token");
        start();
        row(0, 1).fullRowHolder.performLongClick();
        idle();
        assertEquals("Anna Smith", ((TextView) menu().getView().findViewById(R.id.text_file_info)).getText().toString());
        // While the menu is open, a tap toggles selection instead of opening the player.
        row(0, 3).fullRowHolder.performClick(); // a tap adds to the selection while the menu is open
        idle();
        assertEquals(app.getString(R.string.items_selected, 2),
                ((TextView) menu().getView().findViewById(R.id.text_file_info)).getText().toString());

        click(menu(), R.id.btn_share);
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Streams come in selection order: f from position 1 first, then g.
        assertTrue(streams.get(0).toString().endsWith("/allcalls/" + f.getName()));
        assertTrue(streams.get(1).toString().endsWith("/allcalls/" + g.getName()));
        click(menu(), R.id.btn_cloud);
        assertEquals(app.getString(R.string.not_linked), ShadowToast.getTextOfLatestToast());
        AppSettings.getInstance(app).setDropboxLinked(true);
        click(menu(), R.id.btn_cloud);
        // Both selected rows are queued, and the action also closes the menu.
        assertEquals(1, row(f).syncStatus); // queued
        assertEquals(1, row(g).syncStatus);
        assertNull(menu());
        // The queued state draws the uploading animation instead of a static cloud icon.
        assertEquals(R.drawable.cloud_uploading_animation, shadowOf(row(0, 1).cloudIcon.getDrawable()).getCreatedFromResId());

        row(0, 1).fullRowHolder.performLongClick();
        idle();
        row(0, 3).fullRowHolder.performClick();
        idle();
        click(menu(), R.id.btn_favorites);
        assertTrue(new File(fav, f.getName()).exists() && new File(fav, g.getName()).exists());
        // Only the unselected recording is left in all calls, under its own header.
        assertEquals("[" + header("", now - 2 * DAY) + "] +1555009", list(0));
        // Favourites now hold two headers plus the two moved recordings.
        assertEquals(4, tab(1).adapter.getItemCount());
        assertNull(menu());

        act.pager.setCurrentItem(1);
        idle();
        row(1, 1).fullRowHolder.performLongClick();
        idle();
        click(menu(), R.id.btn_delete);
        // The delete finishes off the main thread; two items left means one header and one
        // recording.
        await(() -> tab(1).adapter.getItemCount() == 2);
        assertFalse(new File(fav, f.getName()).exists());
    }

    @Test
    public void noteIsSavedAndRenameKeepsExtensionAndMovesTheDbKey() throws Exception {
        File f = rec(all, "+1555001", now);
        // A file with no row tests that notes and renames work for files the recorder did not
        // write.
        File g = new File(all, "CALLBOX_copy.mp3"); // a file with no callbox row
        // The empty stream is closed at once; only the file's existence matters.
        new FileOutputStream(g).close();
        g.setLastModified(now - DAY);
        start();
        openPlayer(1);
        act.findViewById(R.id.menu_note).performClick();
        // The note screen is started for a result; the intent is replayed here into a separately
        // built NewNoteActivity.
        IntentForResult note = shadowOf(act).getNextStartedActivityForResult();
        NewNoteActivity screen = Robolectric.buildActivity(NewNoteActivity.class, note.intent).setup().get();
        assertFalse(screen.findViewById(R.id.edit_filename).isEnabled()); // no rename from the player
        ((EditText) screen.findViewById(R.id.edit_note)).setText("meeting at 5");
        screen.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("meeting at 5", row(f).note);
        act.findViewById(R.id.close_button).performClick();
        // The activity's own result callback is fed by hand, because the note screen ran as a
        // separate controller.
        shadowOf(act).receiveResult(note.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(View.VISIBLE, row(0, 1).smallNote.getVisibility());

        // Position 3 is the copy file, which sorts under yesterday by its modification time.
        row(0, 3).fullRowHolder.performLongClick(); // the menu's note entry, with rename
        idle();
        click(menu(), R.id.btn_new_note);
        note = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CallRecorder.noteRequest, note.requestCode);
        screen = Robolectric.buildActivity(NewNoteActivity.class, note.intent).setup().get();
        // The extension is shown apart from the name and added back on save, so "Lunch_with-Bob"
        // becomes "Lunch_with-Bob.mp3".
        assertEquals("MP3", ((TextView) screen.findViewById(R.id.edit_format)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_note)).setText("copy");
        ((EditText) screen.findViewById(R.id.edit_filename)).setText("Lunch_with-Bob");
        screen.findViewById(R.id.ok_button).performClick();
        File renamed = new File(all, "Lunch_with-Bob.mp3");
        assertTrue(renamed.exists() && !g.exists());
        // The row is found under the new path, so its key moved with the file.
        assertEquals("copy", row(renamed).note);
        assertEquals("Lunch_with-Bob.mp3", row(renamed).fileName);
        shadowOf(act).receiveResult(note.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertNull(menu());
        assertEquals(renamed.getAbsolutePath(), tab(0).adapter.getItems().get(3).fullPath);
    }

    @Test
    public void aFavouriteCopyThatFailsKeepsTheRecording() throws Exception {
        File f = rec(all, "+1555001", now);
        start();
        // the favourites folder is gone, so the copy fails
        assertTrue(new File(fav, ".nomedia").delete() && fav.delete());
        openPlayer(1);
        act.findViewById(R.id.menu_favorites).performClick();
        act.findViewById(R.id.close_button).performClick();
        idle();
        assertTrue(f.exists());
        // The original file and its row both remain after the failed copy.
        assertEquals("+1555001", row(f).phone);
    }

    @Test
    public void renameToANameTakenInTheFolderKeepsBothRecordings() throws Exception {
        File f = rec(all, "+1555001", now);
        File g = rec(all, "+1555002", now - DAY);
        start();
        row(0, 3).fullRowHolder.performLongClick();
        idle();
        click(menu(), R.id.btn_new_note);
        IntentForResult note = shadowOf(act).getNextStartedActivityForResult();
        NewNoteActivity screen = Robolectric.buildActivity(NewNoteActivity.class, note.intent).setup().get();
        ((EditText) screen.findViewById(R.id.edit_filename)).setText(f.getName().replace(".mp3", ""));
        screen.findViewById(R.id.ok_button).performClick();
        assertTrue(g.exists());
        // f keeps its 2000 bytes, so it was not overwritten by g's content.
        assertEquals(2000, f.length());
        assertEquals("+1555001", row(f).phone);
        assertEquals("+1555002", row(g).phone);
    }

    @Test
    public void selectContactSearchesStoresTheContactAndKeepsRecentPicks() throws Exception {
        // "Private" matches no contact, so the row shows that text as its name.
        File f = rec(all, "Private", now);
        start();
        TextView name = row(0, 1).userName;
        assertEquals("Private", name.getText().toString());
        // A tap on the name label opens the contact picker rather than the player.
        name.performClick();
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CallRecorder.longpressRequest, pick.requestCode);
        SelectContactActivity screen = Robolectric.buildActivity(SelectContactActivity.class, pick.intent).setup().get();
        ListView contacts = screen.findViewById(R.id.contact_list);
        assertEquals(2, contacts.getAdapter().getCount());
        // Suggestions stay hidden until a contact has been picked once.
        assertEquals(View.GONE, screen.findViewById(R.id.suggested_contacts_layout).getVisibility());
        ((EditText) screen.findViewById(R.id.search)).setText("bo");
        // The search filter runs off the main thread, hence await instead of idle.
        await(() -> contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Bob Jones", row(f).name);
        assertEquals("+1555002", row(f).phone);
        // The stored user id is contact_id from the provider, not the row _id.
        assertEquals("12", row(f).userId);
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("Bob Jones", row(0, 1).userName.getText().toString());

        // A fresh picker now shows Bob as the single recent pick.
        screen = Robolectric.buildActivity(SelectContactActivity.class, pick.intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.suggested_contacts_layout).getVisibility());
        RecyclerView recent = screen.findViewById(R.id.suggested_contacts_list);
        assertEquals(1, recent.getAdapter().getItemCount());
    }

    @Test
    public void weekGraphCountsPerDayAndTappingADayScrollsTheList() throws Exception {
        // The recordings are minutes apart around noon, so each group stays on its own day.
        for (int i = 0; i < 4; i++) rec(all, "+1555001", now - i * 60000);
        for (int i = 0; i < 2; i++) rec(all, "+1555002", now - DAY - i * 60000);
        for (int i = 0; i < 6; i++) rec(all, "+1555009", now - 3 * DAY - i * 60000);
        start();
        // Reads the fragment on the graph pager's current page.
        Graphview graph = ((WeekGraphFragment) act.graphAdapter.getCurrentFragment()).graphView;
        StringBuilder counts = new StringBuilder();
        for (CallEntry e : graph.data) counts.append(e.callCount).append(' ');
        // Data runs from today backwards: 4 today, 2 yesterday, none two days back, 6 three days
        // back.
        assertEquals("4 2 0 6 0 0 0", counts.toString().trim());

        // Drawing is what fills graph.points with the positions used as tap targets.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        WidgetLayoutInfo day = graph.points.get(3); // points run from 6 days ago to today
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, day.offsetX, day.offsetY, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, day.offsetX, day.offsetY, 0));
        idle();
        RecyclerView rv = tab(0).recyclerView;
        // List positions: header 0, today's 4 recordings at 1–4, header 5, yesterday's 2 at 6–7.
        // That puts the three-days-back header at 8, which the tap scrolls to the top.
        assertEquals(8, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(tab(0).adapter.getItems().get(8).headerText.equals(header("", now - 3 * DAY)));
    }

    @Test
    public void contactsTabImportsContactsStoresTicksPerModeAndSearches() throws Exception {
        start();
        act.pager.setCurrentItem(2);
        idle();
        // instantiateItem returns the fragment the adapter already made for page 2.
        ContactListFragment tab = (ContactListFragment) act.pagerAdapter.instantiateItem(act.pager, 2);
        ListView contacts = tab.getView().findViewById(R.id.contact_list);
        System.gc(); // the phone may collect anything only weakly held before the import ends
        await(() -> contacts.getAdapter() != null); // the first import runs 1 s after start
        assertTrue(AppSettings.getInstance(app).hasContacts());
        // "1" is the recording mode stored before anything is changed on this tab.
        assertEquals("1", ContactSelectionStore.getInstance(app).getRecordingType());

        tab.getView().findViewById(R.id.rb3).performClick();
        // The radio buttons write the mode at once.
        assertEquals("3", ContactSelectionStore.getInstance(app).getRecordingType());
        CheckBox anna = tick(contacts);
        assertFalse(anna.isChecked()); // mode 3 records no contact until ticked
        anna.performClick();
        tab.getView().findViewById(R.id.rb1).performClick();
        anna = tick(contacts);
        assertTrue(anna.isChecked()); // mode 1 has its own ticks
        anna.performClick();
        // Mode 3's tick is kept in slot 2 and mode 1's in slot 0. Unticking in mode 1 leaves mode
        // 3's tick alone.
        assertTrue(ContactSelectionStore.getInstance(app).isSelected("11", 2));
        assertFalse(ContactSelectionStore.getInstance(app).isSelected("11", 0));

        act.findViewById(R.id.search_button).performClick();
        ((EditText) act.findViewById(R.id.search_edit)).setText("bo");
        // The top search bar filters this tab's list too; clearing it restores both contacts.
        await(() -> contacts.getAdapter().getCount() == 1);
        act.findViewById(R.id.button_search_clear).performClick();
        await(() -> contacts.getAdapter().getCount() == 2);
    }

    /** Lays the contact list out and returns the first row's (Anna's) check box. */
    static CheckBox tick(ListView contacts) {
        // Layout creates the ListView children, so getChildAt(0) is not null.
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        assertEquals("Anna Smith", ((TextView) contacts.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
        return contacts.getChildAt(0).findViewById(R.id.check_contact);
    }

    @Test
    public void drawerSharesRatesOpensCallerIdAndAdPrivacyAndBackAsksToExit() throws Exception {
        // An EU SIM country, which together with non-premium shows the ad privacy entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        AppSettings.getInstance(app).setCallerIdBadgeCount(3);
        start();
        act.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_recorder), share.getStringExtra(Intent.EXTRA_TEXT));
        act.findViewById(R.id.button_rate).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ratedialog.RateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        act.findViewById(R.id.button_caller_id).performClick();
        // Opening caller ID resets the stored badge count from 3 to 0.
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("PREF_CALLER_ID_BADGE_COUNT", -1));
        assertEquals(View.VISIBLE, act.findViewById(R.id.button_ad_settings).getVisibility()); // EU, not premium
        act.findViewById(R.id.button_ad_settings).performClick();
        // The ad settings button starts the system ads privacy screen by action.
        assertEquals("com.google.android.gms.settings.ADS_PRIVACY", shadowOf(act).getNextStartedActivity().getAction());

        act.onBackPressed(); // the exit ad is on by default
        IntentForResult exit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ExitDialogActivity.class.getName(), exit.intent.getComponent().getClassName());
        // RESULT_OK from the exit dialog finishes the main screen.
        shadowOf(act).receiveResult(exit.intent, Activity.RESULT_OK, null);
        assertTrue(act.isFinishing());

        AppSettings.getInstance(app).setPremium(true);
        // start() builds a new CallRecorder, now with premium on.
        start();
        assertEquals(View.GONE, act.findViewById(R.id.button_ad_settings).getVisibility());
    }

    @Test
    public void syncBroadcastReloadsBothLists() throws Exception {
        rec(all, "+1555001", now);
        start();
        // These files appear after the lists were loaded, so only the broadcast below can bring
        // them in.
        rec(all, "+1555002", now - DAY);
        rec(fav, "+1555009", now);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppConstants.ACTION_SYNC_STATUS)
                .putExtra("sync_status", AppConstants.syncStatusUpdated)); // as the folder migration ends
        idle();
        // All calls holds 2 headers with 2 recordings; favourites hold 1 header with 1 recording.
        assertEquals(4, tab(0).adapter.getItemCount());
        assertEquals(2, tab(1).adapter.getItemCount());
    }

    @Test
    public void groupingByDay_oneHeaderPerCalendarDayNewestFirst() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        // Today's 00:00:00 with the millisecond left over from now. It is under a second after
        // midnight, so it does not change any day boundary below.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long m = midnight.getTimeInMillis();
        rec(all, "+1555004", m - 5 * DAY);
        rec(all, "+1555002", m - 60000); // 23:59 yesterday
        rec(all, "+1555003", m - DAY + 60000); // 00:01 yesterday
        rec(all, "+1555001", m + 60000); // 00:01 today
        start();
        // Both of yesterday's recordings share one header, the 23:59 one first because it is
        // newer.
        assertEquals("[" + header("Today, ", m) + "] +1555001 [" + header("Yesterday, ", m - DAY) + "] +1555002 +1555003 ["
                + header("", m - 5 * DAY) + "] +1555004", list(0));
    }

    @Test
    public void moveBetweenFolders_keepsTheDbRowAndQueuesFavouritesForTheCloud() throws Exception {
        File f = rec(all, "+1555001", now);
        File g = rec(fav, "+1555002", now - DAY);
        CallDataManager.getInstance().updateNote(app, g.getAbsolutePath(), "keep");
        AppSettings.getInstance(app).setDropboxLinked(true); // favourites go to Dropbox on their own
        AppSettings.getInstance(app).setDropboxToken("token");
        // commit() writes synchronously, so the screen reads these settings on start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_DROPBOX_AUTO_SYNC", true)
                .putInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_FAVORITES).commit();
        start();
        openPlayer(1);
        act.findViewById(R.id.menu_favorites).performClick();
        File movedF = new File(fav, f.getName());
        assertEquals("+1555001", row(movedF).phone);
        // With favourites chosen for auto sync, the move into favourites queues the row.
        assertEquals(1, row(movedF).syncStatus); // queued
        act.findViewById(R.id.close_button).performClick();
        idle();

        act.pager.setCurrentItem(1);
        idle();
        // Position 3 in favourites is g: moved f with its header is at 0–1, then g's header at 2.
        assertEquals("+1555002", tab(1).adapter.getItems().get(3).phone);
        row(1, 3).fullRowHolder.performLongClick();
        idle();
        click(menu(), R.id.btn_favorites);
        File movedG = new File(all, g.getName());
        assertTrue(movedG.exists() && !g.exists());
        assertEquals("keep", row(movedG).note);
        // The old path has no row left; the row was moved, not copied.
        assertEquals(0, rows(g));
        assertEquals(0, row(movedG).syncStatus); // all calls are not sent on their own
    }

    @Test
    public void contactModeStore_newContactsDefaultPerModeAndTheModeIsKept() throws Exception {
        // The loaded flag skips the first import. Contacts met later get a default tick for each
        // mode.
        AppSettings.getInstance(app).setContactsLoaded(true); // imported before the contacts were added
        ContactSelectionStore.getInstance(app).setRecordingType("3");
        start();
        act.pager.setCurrentItem(2);
        idle();
        ContactListFragment tab = (ContactListFragment) act.pagerAdapter.instantiateItem(act.pager, 2);
        ListView contacts = tab.getView().findViewById(R.id.contact_list);
        await(() -> contacts.getAdapter() != null);
        // The stored mode "3" is restored into the radio group.
        assertTrue(((android.widget.RadioButton) tab.getView().findViewById(R.id.rb3)).isChecked());
        CheckBox anna = tick(contacts);
        assertFalse(anna.isChecked());
        anna.performClick(); // the row the default made is the one the tick updates
        assertTrue(ContactSelectionStore.getInstance(app).isSelected("11", 2));
        tab.getView().findViewById(R.id.rb2).performClick();
        // In mode 2 a new contact starts ticked, unlike in mode 3.
        assertTrue(tick(contacts).isChecked());
    }

    // the list, the player and the week graph

    static String counts(Graphview graph) {
        StringBuilder b = new StringBuilder();
        // One number per day in the graph's data order, space-separated.
        for (CallEntry e : graph.data) b.append(e.callCount).append(' ');
        return b.toString().trim();
    }

    static void draw(Graphview graph) {
        // A bitmap of the view's own size, so points are computed for its laid-out dimensions.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void weekGraphRefreshKeepsItsWeekAndRescalesToNewCounts() throws Exception {
        rec(all, "+1555001", now);
        File gone = rec(all, "+1555002", now - 3 * DAY);
        rec(all, "+1555002", now - 3 * DAY - 60000);
        rec(all, "+1555009", now - 8 * DAY);
        start();
        // Page 998 of the graph pager is used as an example of a page other than the current one.
        // Its counts must survive a refresh unchanged.
        WeekGraphFragment lastWeek = (WeekGraphFragment) act.graphAdapter.instantiateItem(act.graphPager, 998);
        String shown = counts(lastWeek.graphView);
        lastWeek.refreshGraph();
        idle();
        assertEquals(shown, counts(lastWeek.graphView));

        Graphview graph = ((WeekGraphFragment) act.graphAdapter.getCurrentFragment()).graphView;
        draw(graph);
        // Today's count of 1 against the top day's 2 sets this height.
        int today = graph.points.get(6).offsetY; // 1 call against the top day's 2
        new RecordingFileManager(app).deleteFile(gone); // the graph reloads with 1 and 1
        // Deleting one of the two recordings three days back leaves 1 and 1.
        await(() -> counts(graph).equals("1 0 0 1 0 0 0"));
        draw(graph);
        assertEquals(7, graph.points.size());
        // The maximum drops from 2 to 1, so today's point moves up and its y becomes smaller.
        assertTrue(graph.points.get(6).offsetY < today); // today's point and its tap area now at the top
    }

    @Test
    public void selectAllQueuesEachRecordingWithItsOwnRow() throws Exception {
        // Numbers +1555010 to +1555021, one minute apart, all under one header.
        for (int i = 0; i < 12; i++) rec(all, "+15550" + (10 + i), now - i * 60000);
        start();
        RecyclerView rv = tab(0).recyclerView;
        // Scrolling to 8 in a 400 px tall view keeps position 1 off screen, which the assert below
        // checks.
        rv.scrollToPosition(8);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 400);
        java.util.Map<Integer, View> shown = new java.util.HashMap<>();
        for (int c = 0; c < rv.getChildCount(); c++) {
            // Maps each on-screen adapter position to the view with that tag inside its row.
            shown.put(rv.getChildAdapterPosition(rv.getChildAt(c)), rv.getChildAt(c).findViewWithTag("zika_row_header"));
        }
        assertFalse(shown.containsKey(1));
        // Selects all 12 recordings, header excluded, into registry list 0.
        act.findViewById(R.id.select_all_button).performClick();
        assertEquals(12, RecordingRegistry.getInstance().getList(0).size());
        for (RecordingItem item : RecordingRegistry.getInstance().getList(0)) {
            // On-screen items must point at the view drawn at their position. Off-screen items
            // find no entry in the map, so their view must be null.
            assertTrue(shown.get(item.position) == item.view);
        }
    }

    @Test
    public void playerSurvivesAFailedRebuildAndWorksAfterRecreation() throws Exception {
        rec(all, "+1555001", now);
        File g = rec(all, "+1555002", now - DAY);
        org.robolectric.android.controller.ActivityController<CallRecorder> screen =
                Robolectric.buildActivity(CallRecorder.class).setup();
        act = screen.get();
        idle();
        CallPlayerFragment player = openPlayer(3);
        // Makes every later prepare of g's file throw, so the speaker switch's rebuild fails.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(g.getAbsolutePath()),
                new java.io.IOException("unreadable"));
        act.findViewById(R.id.menu_speaker).performClick(); // the rebuild fails while the updaters are posted
        idle();
        // The failed rebuild leaves the player field null instead of holding a broken player.
        assertNull(media(player));
        act.findViewById(R.id.close_button).performClick();
        idle();

        openPlayer(1);
        // A recreated activity must restore the panel fragment with a fresh, playing player.
        screen.recreate(); // e.g. the screen is rotated
        act = screen.get();
        idle();
        player = (CallPlayerFragment) act.getSupportFragmentManager().findFragmentById(R.id.slidepanel_holder);
        assertNotNull(media(player));
        assertTrue(media(player).isPlaying());
    }

    /** The old contacts provider (content://contacts): the same two people, the person id in column 3. */
    public static class LegacyContacts extends Contacts {
        /**
         * Keeps the parent's query routing; only the table changes, to the four-column shape.
         */
        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE p (_id INTEGER PRIMARY KEY, name, number, person)");
            db.execSQL("INSERT INTO p VALUES (1, 'Anna Smith', '+1555001', '11'), (2, 'Bob Jones', '+1555002', '12')");
            return true;
        }
    }

    // Contact pick and contacts tab with the legacy contacts flag (four columns): the first import, the contacts tab's
    // ticks and a pick all use the person id, as the newer provider's contact_id.
    @Test
    public void legacyContacts_importTicksAndPickUseThePersonId() throws Exception {
        // Registered under the "contacts" authority, alongside the newer one from setUp.
        Robolectric.setupContentProvider(LegacyContacts.class, "contacts");
        // Both flags are static and are reset in finally, so later tests run on the newer provider
        // path.
        SdkVersion.legacyContacts = true;
        ContactsFlags.IS_LEGACY_SDK = true;
        try {
            File f = rec(all, "Private", now);
            start();
            act.pager.setCurrentItem(2);
            idle();
            ContactListFragment tab = (ContactListFragment) act.pagerAdapter.instantiateItem(act.pager, 2);
            ListView contacts = tab.getView().findViewById(R.id.contact_list);
            await(() -> contacts.getAdapter() != null);
            tab.getView().findViewById(R.id.rb3).performClick();
            CheckBox anna = tick(contacts);
            assertFalse(anna.isChecked());
            anna.performClick();
            assertTrue(ContactSelectionStore.getInstance(app).isSelected("11", 2));

            // Built directly with the file extra rather than through the row's name label.
            SelectContactActivity screen = Robolectric.buildActivity(SelectContactActivity.class,
                    new Intent(app, SelectContactActivity.class).putExtra("file", f.getAbsolutePath())).setup().get();
            ListView list = screen.findViewById(R.id.contact_list);
            // Checks that the first row shows Anna's name under the legacy columns.
            tick(list);
            ((EditText) screen.findViewById(R.id.search)).setText("bo");
            await(() -> list.getAdapter().getCount() == 1);
            list.performItemClick(null, 0, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("Bob Jones", row(f).name);
            // The person column supplies the id "12", as contact_id does in the newer provider.
            assertEquals("12", row(f).userId);
        } finally {
            SdkVersion.legacyContacts = false;
            ContactsFlags.IS_LEGACY_SDK = false;
        }
    }
}
