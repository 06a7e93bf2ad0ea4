/*
 * Checks where StartActivity sends the user, given the state left in settings before it starts. A
 * fresh install goes to the wizard, a finished first run goes to CallRecorder, and a stored PIN
 * goes to PinEntryDialog. Each test resets process-wide state, builds StartActivity through
 * Robolectric, and reads the intent it started from its shadow.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @org.junit.Before
    public void setUp() {
        // Runs before every test so each one starts as a new process would. The tests change
        // settings and PIN state, which would otherwise carry over from one test to the next.
        FreshProcess.reset();
    }

    private Intent start() {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        // StartActivity only routes, so it must already be finishing once setup returns. The
        // screen it chose is then read from the intent it started.
        assertTrue(c.get().isFinishing());
        return Shadows.shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensWizard() {
        Intent next = start();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        // Building the routed screen from that same intent proves it really starts and inflates
        // its layout, not just that the class name matches.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
        assertNotNull(wizard.findViewById(R.id.wizard_pager));
    }

    @Test
    public void afterFirstRunOpensMainScreen() {
        // Marking the first run done is what moves routing away from the wizard.
        AppSettings.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setFirstRun(false);
        Intent next = start();
        assertEquals(CallRecorder.class.getName(), next.getComponent().getClassName());
        CallRecorder main = Robolectric.buildActivity(CallRecorder.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.sliding_tabs));
    }

    @Test
    public void pinSetOpensPinScreen() {
        AppSettings.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setFirstRun(false);
        // A PIN saved in an earlier run: a new process starts with no unlock grace.
        PinLockManager.savePin(org.robolectric.RuntimeEnvironment.getApplication(), true, "1234");
        PinLockManager.setExpiryPending(false);
        assertEquals(PinEntryDialog.class.getName(), start().getComponent().getClassName());
    }
}
