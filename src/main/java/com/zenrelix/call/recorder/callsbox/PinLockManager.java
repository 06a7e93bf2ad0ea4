/*
 * Decides whether the PIN screen is needed. The PIN and its enabled flag are stored in the
 * "pin_lock_data" preferences, while the last unlock time and the expiry-pending flag are static
 * fields that reset when the process restarts. shouldShowPin requires an enabled, stored PIN, and
 * then either no pending expiry or an unlock older than 5 seconds. Saving or enabling a PIN marks
 * it unlocked and sets the pending flag, so the screen is not requested right after setup.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import prefs.EditorUtil;

public class PinLockManager {
    private static long lastUnlockTime = 0;
    private static boolean expiryPending = false;

    public static String getPin(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("pin_lock_data", Context.MODE_PRIVATE);
            return prefs.getString("pin_password_key", null);

        } catch (Exception e) {
            Log.e("PinLockManager", "getPin call failed", e);
            return null;
        }
    }

    /**
     * Example: unlocked at time T. At T+3000 this returns false; at T+6000 it returns true and
     * clears the pending flag, so shouldShowPin stays true until the flag is set again.
     */
    public static boolean isUnlockExpired() {
        if (lastUnlockTime == 0) {
            expiryPending = false;
            return true;
        }

        if (System.currentTimeMillis() - lastUnlockTime > 5000) {
            expiryPending = false;
            return true;
        }

        return false;
    }

    public static boolean isPinLocked(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("pin_lock_data", Context.MODE_PRIVATE);
            boolean isEnabled = prefs.getBoolean("pin_key", false);
            String pin = prefs.getString("pin_password_key", null);
            // Returns true only when the PIN is both enabled and stored; an enabled flag with no
            // saved PIN counts as unlocked.
            if (isEnabled && pin != null) {
                return true;
            }
            return false;

        } catch (Exception e) {
            Log.e("PinLockManager", "isPinLocked call failed", e);
            return false;
        }
    }

    public static boolean setPinEnabled(Context context, boolean enablePin) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("pin_lock_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pin_key", enablePin);
            EditorUtil.apply(editor);
            if (enablePin) {
                markUnlocked();
            }
            // Unlike savePin, this sets the pending flag even when the PIN is being disabled.
            setExpiryPending(true);
            return true;
        } catch (Exception e) {
            Log.e("PinLockManager", "pin data saving failed!", e);
        }
        return false;
    }

    public static boolean savePin(Context context, boolean pinEnabled, String pinPass) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("pin_lock_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pin_key", pinEnabled);
            editor.putString("pin_password_key", pinPass);
            EditorUtil.apply(editor);
            if (pinEnabled) {
                markUnlocked();
                setExpiryPending(true);
            }
            return true;
        } catch (Exception e) {
            Log.e("PinLockManager", "pin data saving failed!", e);
        }
        return false;
    }

    public static boolean shouldShowPin(Context context) {
        return isPinLocked(context) &&
                (
                        !expiryPending || isUnlockExpired()
                );

    }

    public static void markUnlocked() {
        lastUnlockTime = System.currentTimeMillis();
    }

    public static void setExpiryPending(boolean pending) {
        expiryPending = pending;
    }


}
