/*
 * Builds the rating dialog's whole view in code, with a vertical layout that holds the icon,
 * title, stars, a hidden feedback field and a hidden submit button. All of the dialog's behaviour
 * is wired inside build through listeners that capture the builder's fields. Because they capture
 * the builder, later builder calls also change the behaviour of a dialog that is already built. A
 * star change first reports to the rating listener, then either opens the store page or reveals
 * the feedback controls. Submitting passes the typed text to the feedback listener and closes the
 * dialog.
 */
package ratedialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrelix.call.recorder.callsbox.R;

/**
 * Rating prompt: an icon, a title (id my_title) and five stars. A rating at or above the threshold
 * opens the store page and closes the dialog; a lower one shows a feedback field whose text goes to
 * the feedback listener. The two buttons only close the dialog.
 */
public class RateDialog extends AlertDialog {

    /**
     * Only the nested Builder creates instances.
     */
    protected RateDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder so calls can be chained. Every field is optional, and unset
     * fields keep Java defaults (null, 0).
     */
    public static class Builder {

        public interface RatingListener {
            void onRatingSelected(float rating, boolean thresholdCleared);
        }

        public interface FeedbackListener {
            void onFeedback(String feedback);
        }

        private final Context context;
        private Drawable icon;
        /**
         * With the default of 0 every rating counts as cleared, since rating >= 0 always holds.
         */
        private int threshold;
        private String title;
        private String declineButtonText;
        /**
         * The four color fields hold color resource ids, not color values, and are resolved with
         * ContextCompat.getColor. A value of 0 means the default color is kept.
         */
        private int declineButtonTextColor;
        private String cancelButtonText;
        private int cancelButtonTextColor;
        private int ratingBarColor;
        private int ratingBarBackgroundColor;
        private String storeUrl;
        private RatingListener ratingListener;
        private FeedbackListener feedbackListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder declineButtonText(String text) {
            this.declineButtonText = text;
            return this;
        }

        public Builder declineButtonTextColor(int colorRes) {
            this.declineButtonTextColor = colorRes;
            return this;
        }

        public Builder cancelButtonText(String text) {
            this.cancelButtonText = text;
            return this;
        }

        public Builder cancelButtonTextColor(int colorRes) {
            this.cancelButtonTextColor = colorRes;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            this.ratingBarColor = colorRes;
            return this;
        }

        public Builder ratingBarBackgroundColor(int colorRes) {
            this.ratingBarBackgroundColor = colorRes;
            return this;
        }

        public Builder storeUrl(String url) {
            this.storeUrl = url;
            return this;
        }

        public Builder ratingListener(RatingListener listener) {
            this.ratingListener = listener;
            return this;
        }

        public Builder feedbackListener(FeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        public RateDialog build() {
            final RateDialog dialog = new RateDialog(context);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            // Converts 16 dp into pixels for the current screen density.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);

            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                layout.addView(iconView);
            }

            TextView titleView = new TextView(context);
            // A fixed id, so code outside the builder can find the title view in the dialog.
            titleView.setId(R.id.my_title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(title);
            layout.addView(titleView);

            final RatingBar ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            // Whole-star steps, so the rating is always 0 through 5 in steps of 1.
            ratingBar.setStepSize(1);
            if (ratingBarColor != 0) {
                ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, ratingBarColor)));
            }
            if (ratingBarBackgroundColor != 0) {
                ratingBar.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, ratingBarBackgroundColor)));
            }
            layout.addView(ratingBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final EditText feedbackField = new EditText(context);
            // The field and the submit button stay hidden until a rating falls below the
            // threshold.
            feedbackField.setVisibility(View.GONE);
            layout.addView(feedbackField, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final Button submitButton = new Button(context);
            submitButton.setText(android.R.string.ok);
            submitButton.setVisibility(View.GONE);
            layout.addView(submitButton);

            // Runs on every rating change because fromUser is not checked.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                    // For example, with threshold 4 a rating of 3 reveals the feedback field,
                    // while 4 or 5 opens the store page.
                    boolean cleared = rating >= threshold;
                    if (ratingListener != null) {
                        ratingListener.onRatingSelected(rating, cleared);
                    }
                    if (cleared) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                        } catch (ActivityNotFoundException e) {
                            // no store app: nothing to open
                        }
                        dialog.dismiss();
                    } else {
                        feedbackField.setVisibility(View.VISIBLE);
                        submitButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The text is sent as typed, even when it is empty.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feedbackListener != null) {
                        feedbackListener.onFeedback(feedbackField.getText().toString());
                    }
                    dialog.dismiss();
                }
            });

            dialog.setView(layout);
            // Neither button has a listener, so each one only closes the dialog. The decline text
            // goes on the negative button and the cancel text on the positive one.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, declineButtonText, (DialogInterface.OnClickListener) null);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, cancelButtonText, (DialogInterface.OnClickListener) null);
            // Colors are set on show because an AlertDialog's buttons do not exist until the
            // dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    if (declineButtonTextColor != 0) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(context, declineButtonTextColor));
                    }
                    if (cancelButtonTextColor != 0) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(context, cancelButtonTextColor));
                    }
                }
            });
            // The dialog is returned unshown; the caller must call show().
            return dialog;
        }
    }
}
