/*
 * Static wrappers around a preferences editor: apply and save both call apply, which returns at
 * once, while commit writes synchronously and returns its success.
 */
package prefs;

import android.content.SharedPreferences;

/**
 * Writes a SharedPreferences.Editor: apply and save in the background, commit at once.
 */
public class EditorUtil {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
