/*
 * Decides when to ask for a store rating and shows the prompt, keeping launch counters, the
 * first-launch time and a stop flag in one private preferences file. shouldShow counts launches
 * and also needs an hour since the first launch and an installed store app; forceShow counts on
 * its own key without those checks. Both pass their editor to showRateDialog, whose rating
 * listener later writes through it: a high rating stops all prompts, and a low one pushes both
 * counters back.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import prefs.EditorUtil;
import ratedialog.RateDialog;

public class AppRater {
    /**
     * Created on the first getInstance call and returned afterwards, so rating and dialog carry
     * over between prompts.
     */
    private static AppRater instance;
    /**
     * Last rating chosen in the dialog; 0 means none yet and prints as empty in the feedback mail.
     */
    private float rating = 0;
    private RateDialog dialog = null;

    public static AppRater getInstance() {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    /**
     * Stops at the first installed package that matches either store package name; false when none
     * matches.
     */
    private boolean hasMarketApp(Context context) {
        boolean marketAppFound = false;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for(int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((p.packageName.equals("com.google.market") || p.packageName.equals("com.android.vending"))) {
                marketAppFound = true;
                break;
            }
        }
        return marketAppFound;
    }

    /**
     * Builds one body from the rating, device, model, SDK level, OS release, app version and the
     * user's text, then offers it to email apps; any failure is only logged.
     */
    private void sendFeedbackMail(Activity context, String comment) {
        try {

            PackageInfo pInfo = null;
            try {
                Context baseApp = context.getApplication();
                pInfo = baseApp.getPackageManager().getPackageInfo(baseApp.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException er) {
                Log.e("AppRater", "getPackageInfo", er);
            }
            String aEmailBody = "";
            aEmailBody += "\nRating: " + (this.rating != 0 ? this.rating : "");
            aEmailBody += "\nDevice: " + Build.DEVICE;
            aEmailBody += "\nModel: " + Build.MODEL;
            aEmailBody += "\nSDK: " + Build.VERSION.SDK_INT;
            aEmailBody += "\nOSVer: " + Build.VERSION.RELEASE;
            // Without package info the AppVer line is left out and the rest is still sent.
            if (pInfo != null) {
                aEmailBody += "\nAppVer: " + pInfo.versionName;
            }
            aEmailBody += "\n\n";

            if (comment != null) {
                aEmailBody += comment;
            }

            // The mailto: selector limits the chooser to email apps, while the ACTION_SEND intent
            // carries the recipient, subject and text.
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.parse("mailto:"));

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"support@vendor.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.in_app_name));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, aEmailBody);
            emailIntent.setSelector( selectorIntent );
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.rating_dialog_feedback)));

        } catch (Exception err) {
            Log.e("AppRater", "sendMail",  err);
        }
    }

    /**
     * Returns true only when showRateDialog was called; exceptions are logged, never thrown.
     */
    public boolean shouldShow(FragmentActivity activity) {
        boolean shown = false;
        try {
            final String SHARED_PREFS = "apprater_call_box";
            final String LAUNCH_COUNT = "launch_count_call_box";
            final String DONT_SHOW_AGAIN = "dontshowagain_call_box";
            final String FIRST_LAUNCH = "date_firstlaunch_call_box";
            final int LAUNCHES_UNTIL_PROMPT = 2;
            // One hour: 60 * 60 * 1000 = 3,600,000 ms.
            final int MILLIS_UNTIL_PROMPT = 60 * 60 * 1000;

            final SharedPreferences.Editor editor;
            SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
                return false;
            }
            editor = prefs.edit();

            // After a low rating stores -10, twelve calls (-9 up to 2) pass before the count check
            // succeeds.
            long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
            editor.putLong(LAUNCH_COUNT, launch_count);

            Long date_firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
            // 0 means not yet recorded; the time is written once and never reset, so the hour only
            // delays the first prompt.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(FIRST_LAUNCH, date_firstLaunch);
            }

            // Example: launch 1 stores count 1; launch 2 prompts if an hour has passed, otherwise
            // launch 3 checks again. After a prompt the count restarts at 0, so every second
            // launch prompts (1, then 2).
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                if (System.currentTimeMillis() >= date_firstLaunch + MILLIS_UNTIL_PROMPT) {
                    // The count is reset even when no store app is found, so it cannot grow
                    // without limit.
                    editor.putLong(LAUNCH_COUNT, 0);
                    if (hasMarketApp(activity)) {
                        // Passing the editor before EditorUtil.apply lets the listener add its
                        // rating writes to it later.
                        showRateDialog(activity, editor);
                        shown = true;
                    }
                }

            }
            EditorUtil.apply(editor);

        } catch (Exception err) {
            Log.e("callX", err.toString());
        }
        return shown;
    }

    /**
     * Prompts without the time or store-app checks, counting on its own key; the shared stop flag
     * still blocks it.
     */
    public void forceShow(final FragmentActivity activity) {
        try {
            final String SHARED_PREFS = "apprater_call_box";
            final String LAUNCH_COUNT = "launch_count_call_box_force";
            final String DONT_SHOW_AGAIN = "dontshowagain_call_box";

            final int LAUNCHES_UNTIL_PROMPT = 3;

            final SharedPreferences.Editor editor;
            SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
                return;
            }
            editor = prefs.edit();

            // The default of 3 makes the first call reach 4 and prompt at once; after a prompt
            // every third call (1, 2, 3) prompts, and after a low rating's -10 it takes thirteen
            // calls.
            long launch_count = prefs.getLong(LAUNCH_COUNT, 3) + 1;
            editor.putLong(LAUNCH_COUNT, launch_count);

            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                editor.putLong(LAUNCH_COUNT, 0);
                showRateDialog(activity, editor);
            }
            EditorUtil.apply(editor);

        } catch (Exception err) {
            Log.e("callX", err.toString());
        }
    }

    /**
     * The three keys must match those in shouldShow and forceShow, since the listener writes their
     * counters and the stop flag through the caller's editor.
     */
    void showRateDialog(final FragmentActivity host, final SharedPreferences.Editor editor) {
        try {
            final String DONT_SHOW_AGAIN = "dontshowagain_call_box";
            final String LAUNCH_COUNT = "launch_count_call_box";
            final String LAUNCH_COUNT_FORCE = "launch_count_call_box_force";
            Resources res = host.getResources();
            Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.bannersmall, null);

            dialog = new RateDialog.Builder(host)
                    .icon(icon)
                    .threshold(4)
                    .title(host.getString(R.string.rate_description))
                    .declineButtonText(host.getString(R.string.button_no_thanks))
                    .declineButtonTextColor(R.color.red3)
                    .cancelButtonText(host.getString(R.string.cancel))
                    .cancelButtonTextColor(R.color.text_color_gray)
                    .ratingBarColor(R.color.material_amber_500)
                    .ratingBarBackgroundColor(R.color.grey_400)
                    .storeUrl("market://details?id=com.zenrelix.call.recorder.callsbox")
                    .ratingListener(new RateDialog.Builder.RatingListener() {
                        // A rating of 4 or more sets the stop flag for both entry points; lower
                        // ratings set both counters to -10 and hide the my_title view, or report a
                        // missing dialog to CrashReporter. The rating is kept for the feedback
                        // mail.
                        @Override
                        public void onRatingSelected(float rating, boolean thresholdCleared) {
                            if (editor != null) {
                                if (rating >= 4) {
                                    editor.putBoolean(DONT_SHOW_AGAIN, true);
                                } else {
                                    editor.putLong(LAUNCH_COUNT, -10);
                                    editor.putLong(LAUNCH_COUNT_FORCE, -10);
                                }

                                editor.apply();
                            }

                            if (rating < 4) {
                                if (dialog != null) {
                                    TextView header = dialog.findViewById(R.id.my_title);
                                    if (header != null) {
                                        header.setVisibility(View.GONE);
                                    }
                                } else {
                                    CrashReporter.recordException(new NullPointerException("ratingDialog is null"));
                                }
                            }
                            AppRater.this.rating = rating;
                        }
                    })
            .feedbackListener(new RateDialog.Builder.FeedbackListener() {
                @Override
                public void onFeedback(String feedback) {
                    // The host activity serves as the context for starting the email chooser.
                    AppRater.this.sendFeedbackMail(host, feedback);
                }
            }).build();
            dialog.setCancelable(false);
            dialog.show();

        } catch (Exception err) {
            // Failures to build or show the dialog are logged and sent to CrashReporter, so
            // callers never see an exception.
            Log.e("AppRater", "Rate dialog failed to open", err);
            CrashReporter.recordException(err);
        }
    }
}
