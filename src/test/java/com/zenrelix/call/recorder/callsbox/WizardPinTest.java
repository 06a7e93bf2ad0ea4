package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class WizardPinTest {
    static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE};
    final Application app = RuntimeEnvironment.getApplication();

    /** Dexter keeps a request in a static: one left open by another test (no DexterActivity ran) blocks the next. */
    @Before
    public void freshDexter() throws Exception {
        java.lang.reflect.Field f = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Intent startApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void wizardAcceptsTermsPermissionsOverlayAndOpensMainScreenOnce() {
        ActivityController<WizardActivity> c = Robolectric.buildActivity(WizardActivity.class, startApp()).setup();
        WizardActivity wizard = c.get();
        idle();
        ViewPager2 pager = wizard.findViewById(R.id.wizard_pager);
        View accept = wizard.findViewById(R.id.button3);
        assertFalse(accept.isEnabled());
        wizard.findViewById(R.id.tos_checkbox).performClick();
        assertFalse(accept.isEnabled());
        wizard.findViewById(R.id.legal_checkbox).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        shadowOf(app).grantPermissions(PERMS);
        accept.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        accept.performClick();   // no overlay yet: the system screen opens, the page waits
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(wizard).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, pager.getCurrentItem());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, shadowOf(wizard).getNextStartedActivity().getIntExtra("page", 0));
        c.pause().resume();      // back from the settings screen
        idle();
        assertEquals(3, pager.getCurrentItem());
        wizard.findViewById(R.id.rec_type_check).performClick();   // manual recording
        accept.performClick();
        idle();
        assertTrue(wizard.isFinishing());
        Intent main = shadowOf(wizard).getNextStartedActivity();
        assertEquals(CallRecorder.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(CallRecorder.class, main).setup();
        idle();
        assertFalse(AppSettings.getInstance(app).isRecordingEnabled());
        assertEquals(CallRecorder.class.getName(), startApp().getComponent().getClassName());
    }

    /** Denies every permission Dexter asks for through its DexterActivity; returns what was asked. */
    static String[] denyInDexter(Activity host) {
        Activity dexter = Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(dexter).getLastRequestedPermission();
        int[] denied = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        ((androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback) dexter).onRequestPermissionsResult(
                req.requestCode, req.requestedPermissions, denied);
        idle();
        return req.requestedPermissions;
    }

    @Test
    public void wizardStaysOnPermissionsPageWhenOneIsDenied() {
        for (String name : PERMS) { // the phone's own permission entries, which the dialog names
            android.content.pm.PermissionInfo info = new android.content.pm.PermissionInfo();
            info.name = name;
            info.nonLocalizedLabel = info.nonLocalizedDescription = name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, startApp()).setup().get();
        idle();
        wizard.findViewById(R.id.tos_checkbox).performClick();
        wizard.findViewById(R.id.legal_checkbox).performClick();
        wizard.findViewById(R.id.button3).performClick();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).denyPermissions(PERMS[1], PERMS[2], PERMS[3], PERMS[4]);
        wizard.findViewById(R.id.button3).performClick();
        idle();
        assertEquals(4, denyInDexter(wizard).length);
        ViewPager2 pager = wizard.findViewById(R.id.wizard_pager);
        assertEquals(1, pager.getCurrentItem());
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();   // Retry asks again
        idle();
        assertEquals(4, denyInDexter(wizard).length);
        assertEquals(1, pager.getCurrentItem());
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();   // Cancel closes
        idle();
        assertTrue(wizard.isFinishing());
    }
}
