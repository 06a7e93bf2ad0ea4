/*
 * Holds the child views of one recycler row, so binding code does not look them up again on each
 * bind. The constructor looks up only the views that belong to the given viewType. Fields for the
 * other row kinds stay null. Code that reads a field must therefore check the row's viewType
 * first.
 */
package com.zenrelix.call.recorder.callsbox;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;

public class CallRecordViewHolder extends RecyclerView.ViewHolder {
    RelativeLayout fullRowHolder;
    RelativeLayout callRowHolder;
    /**
     * Starts false on every new holder, and the constructor never sets it, so any selection state
     * comes from code outside the constructor.
     */
    boolean selected=false;
    TextView dateText;
    ImageView avatarImage;
    TextView callDateText;
    TextView callDurationText;
    ImageView callTypeIcon;
    TextView phoneNumberText;
    TextView userNameText;
    ImageView cloudIcon;
    ImageView smallNoteIcon;
    ImageButton dotsMenuButton;
    RelativeLayout jokeRowHeader;
    RelativeLayout checkHolder;
    TextView firstLetterText;
    TextView secondLetterText;
    ImageView playAnimImage;
    FrameLayout delimiter;
    /**
     * This field shadows RecyclerView.ViewHolder.itemView. It is assigned only for ad rows (types
     * 3 to 5), so it is null for types 0 and 1, while the inherited field set by super is always
     * filled.
     */
    View itemView;
    TextView adTitleText;
    FrameLayout adDelimiter;
    TextView ctaText;
    ImageView adIcon;
    MediaView mediaView;

    /**
     * A viewType other than 0, 1, 3, 4 or 5 matches no branch and leaves every view field null.
     */
    public CallRecordViewHolder (View itemView, int viewType) {
        super(itemView);
        // view types 3, 4 and 5 are native ad rows, 1 is a date header, 0 is a call row
        if(viewType == 3 || viewType == 4 || viewType == 5) {
            // Initialize views and get references
            this.itemView = itemView;
            adTitleText = (TextView) itemView.findViewById(R.id.ad_title);
            adDelimiter = (FrameLayout) itemView.findViewById(R.id.delimiter);
            ctaText = (TextView) itemView.findViewById(R.id.txt_cta);
            adIcon = (ImageView) itemView.findViewById(R.id.ad_icon);
            // No cast is needed here because findViewById is generic and infers MediaView from the
            // field type.
            mediaView = itemView.findViewById(R.id.media);
        } else if (viewType == 1) {
            dateText = (TextView) itemView.findViewById(R.id.date);
        } else if (viewType == 0) {
            callRowHolder = (RelativeLayout) itemView.findViewById(R.id.call_row_holder);
            dateText = (TextView) itemView.findViewById(R.id.date);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
            callDateText = (TextView) itemView.findViewById(R.id.call_date);
            callDurationText = (TextView) itemView.findViewById(R.id.call_duration);
            callTypeIcon = (ImageView) itemView.findViewById(R.id.call_type);
            phoneNumberText = (TextView) itemView.findViewById(R.id.phone_number);
            userNameText = (TextView) itemView.findViewById(R.id.user_name);
            cloudIcon = (ImageView) itemView.findViewById(R.id.cloud);
            smallNoteIcon = (ImageView) itemView.findViewById(R.id.small_note);
            jokeRowHeader = (RelativeLayout) itemView.findViewById(R.id.joke_row_header);
            checkHolder = (RelativeLayout) itemView.findViewById(R.id.check_holder);
            firstLetterText = (TextView) itemView.findViewById(R.id.first_letter);
            secondLetterText = (TextView) itemView.findViewById(R.id.second_letter);
            playAnimImage = (ImageView) itemView.findViewById(R.id.play_anim_image);
            delimiter = (FrameLayout) itemView.findViewById(R.id.delimiter);
            dotsMenuButton = (ImageButton) itemView.findViewById(R.id.dots_menu);
            fullRowHolder = (RelativeLayout) itemView.findViewById(R.id.full_row_holder);
        }
    }
}
