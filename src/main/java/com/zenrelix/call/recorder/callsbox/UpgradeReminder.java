/*
 * Opens UpgradeActivity for users who are not premium. It counts launches in the
 * "upgrade_reminder_call_box" preferences and shows the screen once the count reaches six and a
 * day has passed since the first recorded launch. Showing the screen resets the count, so six more
 * calls are needed before the next reminder. Users who are premium or have the do-not-show flag
 * set return before anything is counted.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import prefs.EditorUtil;

public class UpgradeReminder {

    //1 day
    private static final long MIN_TIME_FOR_REMINDER = 24 * 60 * 60 * 1000;
    private static final int MIN_LAUNCH_COUNT_FOR_REMINDER = 6;
    

    public static void showUpgradeReminder(Activity activity) {

        try {

            if( AppSettings.getInstance().isPremium() )
            {
                return;
            }

            SharedPreferences upgradePref = activity.getSharedPreferences("upgrade_reminder_call_box", 0);
            boolean doNotShowReminder = upgradePref.getBoolean("upgrade_reminder_dontshowagain_call_box", false);

            if (doNotShowReminder) {
                return;
            }

            SharedPreferences.Editor upgrEditor = upgradePref.edit();
            // Counts this call. Example: the sixth call, made on day two, stores 6 and then opens
            // the screen, and the count is written back as 0.
            long launchCount = upgradePref.getLong("upgrade_reminder_launch_count_call_box", 0) + 1;
            upgrEditor.putLong("upgrade_reminder_launch_count_call_box", launchCount);

            Long date_firstLaunch = upgradePref.getLong("upgrade_reminder_date_firstlaunch_call_box", 0);
            // The first call records its own time, so the one-day wait starts from the first
            // reminder check.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                upgrEditor.putLong("upgrade_reminder_date_firstlaunch_call_box", date_firstLaunch);
            }

            boolean timeIntervalElapsed = System.currentTimeMillis() >= date_firstLaunch +
                    MIN_TIME_FOR_REMINDER;

            if ( launchCount >= MIN_LAUNCH_COUNT_FOR_REMINDER && timeIntervalElapsed ) {
                // This put replaces the earlier count on the same editor, and both are committed
                // together by the single apply below.
                upgrEditor.putLong("upgrade_reminder_launch_count_call_box", 0);

                // show upgrade screen
                Intent i = new Intent(activity, UpgradeActivity.class);
                activity.startActivity(i);

            }
            EditorUtil.apply( upgrEditor );
        } catch (Exception e) {
            Log.e("callX", e.toString());
        }
    }
}
