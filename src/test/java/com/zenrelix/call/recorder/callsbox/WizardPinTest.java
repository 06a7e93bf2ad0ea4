/*
 * Drives the first-run wizard and the PIN lock end to end under Robolectric, starting each flow
 * from StartActivity as a real launch would. The wizard tests step through the terms, permissions,
 * overlay and recording pages. They also cover permissions refused through Dexter's own activity,
 * and an overlay check that runs on the main looper's clock. The PIN tests set a PIN from the main
 * screen, then check the PIN screen at start and on resume, including the grace period. Every test
 * begins with FreshProcess.reset, and timing is driven only by idling the main looper.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
// PinLockManager's clock (System.currentTimeMillis) follows Robolectric's, so the 5 s grace can be stepped over.
@Config(instrumentedPackages = "com.zenrelix.call.recorder.callsbox.PinLockManager")
public class WizardPinTest {
    /**
     * The runtime permissions the permissions page requires. Granting all five lets the wizard
     * leave page 1. The denial test grants the first and denies the other four, so it expects four
     * requests.
     */
    static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE};
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void before() { FreshProcess.reset(); }

    /**
     * Starts the app as a launch would and returns the intent StartActivity routed to, so each
     * test reaches whichever screen the current state selects rather than choosing it itself.
     */
    static Intent startApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    /**
     * Runs every task already posted to the main looper without moving its clock forward; used
     * after clicks whose effects are posted rather than done at once.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void wizardAcceptsTermsPermissionsOverlayAndOpensMainScreenOnce() {
        ActivityController<WizardActivity> c = Robolectric.buildActivity(WizardActivity.class, startApp()).setup();
        WizardActivity wizard = c.get();
        idle();
        ViewPager2 pager = wizard.findViewById(R.id.wizard_pager);
        // The same button3 serves as the accept button on every page; each click asks the current
        // page to advance the pager.
        View accept = wizard.findViewById(R.id.button3);
        // The button stays disabled until both checkboxes are ticked; one alone is not enough.
        assertFalse(accept.isEnabled());
        wizard.findViewById(R.id.tos_checkbox).performClick();
        assertFalse(accept.isEnabled());
        wizard.findViewById(R.id.legal_checkbox).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // With all five granted, the next click moves straight to page 2. Compare the denial test,
        // where missing permissions send the wizard through DexterActivity instead.
        shadowOf(app).grantPermissions(PERMS);
        accept.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        accept.performClick();   // no overlay yet: the system screen opens, the page waits
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(wizard).getNextStartedActivity().getAction());
        // The wizard checks the overlay grant on a timer. While the grant is missing, two seconds
        // pass with the page unchanged. Once it is granted, within one more second the wizard
        // starts an intent whose page extra is 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, pager.getCurrentItem());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, shadowOf(wizard).getNextStartedActivity().getIntExtra("page", 0));
        // The intent's page extra names the next page. The pause and resume play the user's return
        // from the settings screen, after which the pager shows page 3.
        c.pause().resume();      // back from the settings screen
        idle();
        assertEquals(3, pager.getCurrentItem());
        wizard.findViewById(R.id.rec_type_check).performClick();   // manual recording
        accept.performClick();
        idle();
        // Accepting the last page finishes the wizard and starts CallRecorder. Once that screen is
        // built and idled, recording is found disabled, matching the manual choice.
        assertTrue(wizard.isFinishing());
        Intent main = shadowOf(wizard).getNextStartedActivity();
        assertEquals(CallRecorder.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(CallRecorder.class, main).setup();
        idle();
        assertFalse(AppSettings.getInstance(app).isRecordingEnabled());
        // A second launch now routes to the main screen, so the wizard does not come back once it
        // has been completed.
        assertEquals(CallRecorder.class.getName(), startApp().getComponent().getClassName());
    }

    /** Denies every permission Dexter asks for through its DexterActivity; returns what was asked. */
    static String[] denyInDexter(Activity host) {
        // Dexter asks for permissions from its own DexterActivity, started by the host. Building
        // that activity from the host's last started intent makes it issue its request, which is
        // read back from its shadow.
        Activity dexter = Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(dexter).getLastRequestedPermission();
        // Every requested permission gets PERMISSION_DENIED, and the result goes straight to the
        // activity's callback, as the system would deliver it after a refusal.
        int[] denied = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        ((androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback) dexter).onRequestPermissionsResult(
                req.requestCode, req.requestedPermissions, denied);
        idle();
        // Returns the names so callers can count how many were still missing when the wizard
        // asked.
        return req.requestedPermissions;
    }

    @Test
    public void wizardStaysOnPermissionsPageWhenOneIsDenied() {
        for (String name : PERMS) { // the phone's own permission entries, which the dialog names
            android.content.pm.PermissionInfo info = new android.content.pm.PermissionInfo();
            info.name = name;
            // Gives each entry a label and description so the package manager can describe the
            // permission when the wizard's dialog names it.
            info.nonLocalizedLabel = info.nonLocalizedDescription = name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, startApp()).setup().get();
        idle();
        wizard.findViewById(R.id.tos_checkbox).performClick();
        wizard.findViewById(R.id.legal_checkbox).performClick();
        wizard.findViewById(R.id.button3).performClick();
        idle();
        // Only RECORD_AUDIO is granted, so the four others are asked for; the count of 4 checked
        // below rests on this split.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).denyPermissions(PERMS[1], PERMS[2], PERMS[3], PERMS[4]);
        wizard.findViewById(R.id.button3).performClick();
        idle();
        assertEquals(4, denyInDexter(wizard).length);
        ViewPager2 pager = wizard.findViewById(R.id.wizard_pager);
        // A refusal keeps the pager on page 1 and shows an AlertDialog whose positive button
        // retries and whose negative button cancels.
        assertEquals(1, pager.getCurrentItem());
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();   // Retry asks again
        idle();
        // Retry issues the same request for the same four permissions, refused again, and the
        // wizard still stays on page 1.
        assertEquals(4, denyInDexter(wizard).length);
        assertEquals(1, pager.getCurrentItem());
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();   // Cancel closes
        idle();
        // Cancel finishes the wizard instead of moving past the permissions page.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void permissionDialogsNameAPermissionThePhoneDoesNotKnowAndOverlayLetsGoOfItsReceiver() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, startApp()).setup().get();
        idle();
        // No entry exists for this name, so the expected message is the raw name upper-cased,
        // followed by two newlines.
        wizard.showPermissionDeniedDialog("android.permission.NEW_ONE");
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals("ANDROID.PERMISSION.NEW_ONE\n\n", shadowOf(dialog).getMessage().toString());
        // PermissionErrorDialog, shown as a fragment, must give the same text for the same unknown
        // name.
        PermissionErrorDialog.newInstance("android.permission.NEW_ONE").show(wizard.getSupportFragmentManager(), "error");
        idle();
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals("ANDROID.PERMISSION.NEW_ONE\n\n", shadowOf(dialog).getMessage().toString());

        // LocalBroadcastManager keeps its registrations in the private map mReceivers, read here
        // by reflection, so this check depends on that field name. Its size must be the same
        // before and after a full WizardOverlayActivity lifecycle, so any receiver the activity
        // registers is gone by destroy.
        java.lang.reflect.Field receivers = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        java.util.Map<?, ?> registered = (java.util.Map<?, ?>) receivers.get(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app));
        int before = registered.size();
        Robolectric.buildActivity(WizardOverlayActivity.class).setup().pause().stop().destroy();
        assertEquals(before, registered.size());
    }

    static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    @Test
    public void pinSetFromDrawerRefusesShortOrMismatchedPinAndStoresFingerprintOption() {
        // The fingerprint shadow reports hardware and an enrolled finger. With that, the
        // fingerprint checkbox is found ticked as soon as the PIN is enabled.
        ShadowFingerprintManager fp = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setHasEnrolledFingerprints(true);
        AppSettings.getInstance(app).setFirstRun(false);
        CallRecorder main = Robolectric.buildActivity(CallRecorder.class, startApp()).setup().get();
        main.findViewById(R.id.button_pin_code_protection).performClick();
        idle();
        // Clicking the protection button puts PinSetupFragment into main_holder; a valid OK
        // removes it again, checked further on.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_holder) instanceof PinSetupFragment);
        main.findViewById(R.id.pin_enable_check).performClick();
        assertTrue(((CheckBox) main.findViewById(R.id.fingerprint_enable_check)).isChecked());
        // Three digits break the length rule; the pin_warning error lands on the pin field and
        // nothing is stored.
        type(main, R.id.pin, "123");
        type(main, R.id.pin_confirmation, "123");
        main.findViewById(R.id.ok_button).performClick();
        assertEquals(main.getString(R.string.pin_warning), ((TextView) main.findViewById(R.id.pin)).getError().toString());
        // Four digits with a mismatched confirmation put pin_match_warning on the confirmation
        // field and empty it. The pin field keeps 1234, which is why only the confirmation is
        // retyped below.
        type(main, R.id.pin, "1234");
        type(main, R.id.pin_confirmation, "1243");
        main.findViewById(R.id.ok_button).performClick();
        TextView confirm = main.findViewById(R.id.pin_confirmation);
        assertEquals(main.getString(R.string.pin_match_warning), confirm.getError().toString());
        assertEquals("", confirm.getText().toString());
        assertFalse(PinLockManager.isPinLocked(app));
        main.findViewById(R.id.fingerprint_enable_check).performClick();   // fingerprint off
        type(main, R.id.pin_confirmation, "1234");
        main.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals("1234", PinLockManager.getPin(app));
        // The PIN was saved with the fingerprint box unticked, so the stored fingerprint setting
        // is false.
        assertFalse(AppSettings.getInstance(app).isFingerprintEnabled());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_holder));
        main.findViewById(R.id.button_pin_code_protection).performClick();   // reopened, then Cancel
        idle();
        CheckBox fingerprint = main.findViewById(R.id.fingerprint_enable_check);
        // Reopening reloads the saved choices: fingerprint unticked, with both it and the pin
        // field editable.
        assertFalse(fingerprint.isChecked());
        assertTrue(fingerprint.isEnabled() && main.findViewById(R.id.pin).isEnabled());
        main.findViewById(R.id.cancel_button).performClick();
        // Cancel leaves the stored fingerprint setting as it was.
        assertFalse(AppSettings.getInstance(app).isFingerprintEnabled());
    }

    /**
     * Builds the PIN screen from the intent, then for each character clicks the view whose
     * resource name is "button" followed by that character. An empty string clicks nothing.
     */
    static PinEntryDialog pinScreen(Intent intent, String digits) {
        PinEntryDialog dlg = Robolectric.buildActivity(PinEntryDialog.class, intent).setup().get();
        for (char d : digits.toCharArray()) {
            dlg.findViewById(dlg.getResources().getIdentifier("button" + d, "id", dlg.getPackageName())).performClick();
        }
        return dlg;
    }

    /**
     * Class name of the activity that a last started. It throws NullPointerException if a started
     * none.
     */
    static String nextScreen(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    @Test
    public void pinScreenAtStartAndResumeHonoursPinFingerprintExitAndGracePeriod() {
        AppSettings.getInstance(app).setFirstRun(false);
        shadowOf(app).grantPermissions(PERMS);
        PinLockManager.savePin(app, true, "1234");
        PinLockManager.setExpiryPending(false);   // a PIN from an earlier run
        Intent pin = startApp();
        assertEquals(PinEntryDialog.class.getName(), pin.getComponent().getClassName());

        // A wrong PIN leaves the screen open and starts nothing. Exit then starts the home screen
        // and finishes.
        PinEntryDialog dlg = pinScreen(pin, "1235");
        assertFalse(dlg.isFinishing());
        assertNull(shadowOf(dlg).getNextStartedActivity());
        dlg.findViewById(R.id.buttonExit).performClick();
        assertTrue(shadowOf(dlg).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(dlg.isFinishing());

        ShadowFingerprintManager fp = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setHasEnrolledFingerprints(true);
        // With hardware, an enrolled finger and the setting on, the PIN screen accepts a
        // fingerprint. A success opens the main screen within a second, with no digits entered.
        AppSettings.getInstance(app).setFingerprintEnabled(true);
        dlg = pinScreen(pin, "");
        fp.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CallRecorder.class.getName(), nextScreen(dlg));

        // The right PIN opens the main screen, built here from the intent the PIN screen started,
        // so its pause and resume can be timed.
        dlg = pinScreen(pin, "1234");
        ActivityController<CallRecorder> main = Robolectric.buildActivity(CallRecorder.class,
                shadowOf(dlg).getNextStartedActivity()).setup();
        main.pause();
        // Four seconds is under the 5 s grace, so resuming leaves the main screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        main.resume();   // within the grace period
        assertFalse(main.get().isFinishing());
        main.pause();
        // Six seconds exceeds the grace, so resuming starts the PIN screen and finishes the main
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.resume();
        assertEquals(PinEntryDialog.class.getName(), nextScreen(main.get()));
        assertTrue(main.get().isFinishing());
    }
}
