// Stand-in for the Calldorado caller-ID SDK, which is not served here: there is no caller-ID
// service, so consent, settings and colours have nothing to act on; it keeps the after-call view
// the app hands it and shows it in its after-call screen (AftercallActivity).
package com.calldorado;

import android.content.Context;
import android.content.Intent;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.util.Map;

public final class Calldorado {

    public enum Condition {
        EULA,
        PRIVACY_POLICY
    }

    public enum SettingsToggle {
        NOTIFICATION_REMINDERS
    }

    private static CalldoradoCustomView aftercallCustomView;

    private Calldorado() {
    }

    /**
     * Empty here, as are acceptConditions, setSettings, updatePremiumUsers and setAftercallColors
     * below, whereas in the SDK this starts its caller-ID service.
     */
    public static void start(Context context) {
    }

    public static void acceptConditions(Context context, Map<Condition, Boolean> states) {
    }

    public static void setSettings(Context context, Map<SettingsToggle, Boolean> toggles) {
    }

    /** The SDK's settings screen is not here; nothing opens. */
    public static void createSettingsActivity(Context context) {
    }

    public static void updatePremiumUsers(Context context) {
    }

    public static void setAftercallColors(Context context, int textColor, int backgroundColor,
                                          int accentColor) {
    }

    /** Keeps the view and, as the SDK does when a call ends, opens the after-call screen with it. */
    public static synchronized void setAftercallCustomView(Context context, CalldoradoCustomView view) {
        aftercallCustomView = view;
        context.startActivity(new Intent(context, AftercallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The after-call view last handed over, for the screen that shows it. */
    public static synchronized CalldoradoCustomView getAftercallCustomView() {
        return aftercallCustomView;
    }
}
