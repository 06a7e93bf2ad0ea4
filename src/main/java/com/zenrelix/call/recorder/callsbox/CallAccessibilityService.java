/*
 * Registers an accessibility service whose event and interrupt callbacks both do nothing; the
 * static enabled flag starts true and nothing here changes it.
 */
package com.zenrelix.call.recorder.callsbox;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class CallAccessibilityService extends AccessibilityService {
    public static boolean enabled = true;
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }


    @Override
    public void onInterrupt() {

    }

}
