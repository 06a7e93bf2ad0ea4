/*
 * Caches the child views of one RecyclerView row so the adapter can bind data without looking
 * views up again. The constructor fills only the fields used by the layout for that row type and
 * leaves the others null.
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

public class CallRowViewHolder extends RecyclerView.ViewHolder {
    TextView dateText, callDate, callDuration, phoneNumber, userName, firstLetter, secondLetter;
    TextView adTitle, ctaText;
    ImageView callType, avatarImage, playAnimImage, cloudIcon, smallNote, adIcon;
    RelativeLayout callRowHolder, fullRowHolder, checkHolder, jokeRowHeader;
    FrameLayout delimiter, adDelimiter;
    View adContainer;
    ImageButton dotsMenu;
    /**
     * Row selection state, false when the holder is created.
     */
    boolean selected = false;

    MediaView adMedia;

    /**
     * Fields for the other row types stay null, so binding code must branch on the same type. A
     * type outside 0, 1, 3, 4 and 5 leaves every view field null.
     */
    public CallRowViewHolder(View v, int type) {
        super(v);

        // Types 3, 4 and 5 are ad rows, 1 is a date header, 0 is a call row
        if (type == 3 || type == 4 || type == 5) {
            // The whole item view serves as the ad container; the delimiter id is stored in
            // adDelimiter here and in delimiter for call rows.
            adContainer = v;
            adTitle = v.findViewById(R.id.ad_title);
            adDelimiter = v.findViewById(R.id.delimiter);
            ctaText = v.findViewById(R.id.txt_cta);
            adIcon = v.findViewById(R.id.ad_icon);
            adMedia = v.findViewById(R.id.media);

        } else if (type == 1) {
            dateText = v.findViewById(R.id.date);

        } else if (type == 0) {
            callRowHolder = v.findViewById(R.id.call_row_holder);
            dateText = v.findViewById(R.id.date);
            avatarImage = v.findViewById(R.id.avatar_image);
            callDate = v.findViewById(R.id.call_date);
            callDuration = v.findViewById(R.id.call_duration);
            callType = v.findViewById(R.id.call_type);
            phoneNumber = v.findViewById(R.id.phone_number);
            userName = v.findViewById(R.id.user_name);
            cloudIcon = v.findViewById(R.id.cloud);
            smallNote = v.findViewById(R.id.small_note);
            jokeRowHeader = v.findViewById(R.id.joke_row_header);
            checkHolder = v.findViewById(R.id.check_holder);
            firstLetter = v.findViewById(R.id.first_letter);
            secondLetter = v.findViewById(R.id.second_letter);
            playAnimImage = v.findViewById(R.id.play_anim_image);
            delimiter = v.findViewById(R.id.delimiter);
            dotsMenu = (ImageButton) v.findViewById(R.id.dots_menu);
            fullRowHolder = v.findViewById(R.id.full_row_holder);
        }
    }
}
