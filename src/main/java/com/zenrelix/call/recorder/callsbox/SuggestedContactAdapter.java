/*
 * Binds a list of SuggestedContact items into suggested_contact_row views for a RecyclerView. Each
 * row shows the name, a photo loaded by Universal Image Loader and up to two initials, and every
 * row shares one click listener given at construction.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SuggestedContactAdapter extends RecyclerView.Adapter<SuggestedContactAdapter.SuggestedContactViewHolder> {
    private Context context;
    private ArrayList<SuggestedContact> items;
    private View.OnClickListener clickListener;

    public SuggestedContactAdapter(Context ctx, ArrayList<SuggestedContact> contacts,
                                   View.OnClickListener clickListener) {

        items = contacts;
        context = ctx;
        this.clickListener = clickListener;
        // Initializes the image-loader singleton with the app's configuration each time an adapter
        // is built.
        ImageLoader.getInstance().init(CallRecorder.getImageLoader(ctx));
    }

    @Override
    public void onBindViewHolder(SuggestedContactViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        viewHolder.position = position;
        SuggestedContact item = items.get(position);

        viewHolder.userName.setText(item.getName());
        // Clears the recycled avatar first so the previous row's photo does not show while the new
        // one loads.
        viewHolder.avatar.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(item.getPhotoUri(),
                viewHolder.avatar, CallRecorder.getDisplayOptions());

        // first and second letter
        try {
            // Initials come from the first two whitespace-separated words: "Ana Maria Lopez" gives
            // A and M, and "Cher" gives C and a blank. A leading space makes split return an empty
            // first part, so " Bob" shows a blank first letter and B second. A null or empty name
            // shows ?.
            if (item.getName() != null && item.getName().length() != 0) {
                // Both letters are reset first because recycled holders keep the previous
                // contact's text.
                viewHolder.firstLetter.setText("");
                viewHolder.secondLetter.setText("");

                String[] parts = item.getName().split("\\s+");
                if (parts != null && parts.length > 0) {
                    if (parts[0] != null && parts[0].length() > 0) {
                        viewHolder.firstLetter.setText(parts[0].substring(0, 1));
                    }

                    if (parts.length > 1) {
                        if (parts[1] != null && parts[1].length() > 0) {
                            viewHolder.secondLetter.setText(parts[1].substring(0, 1));
                        }
                    }
                }
            } else {
                viewHolder.firstLetter.setText("?");
                viewHolder.secondLetter.setText("");
            }
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
        }
    }

    @Override
    public SuggestedContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.suggested_contact_row, parent, false);
        // The listener is set once per created view, not on each bind, so recycled rows keep it.
        view.setOnClickListener(clickListener);
        return new SuggestedContactViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's child views so that binding avoids repeated lookups.
     */
    public static class SuggestedContactViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        ImageView avatar;
        int position;
        TextView firstLetter;
        TextView secondLetter;

        public SuggestedContactViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.user_name);
            avatar = itemView.findViewById(R.id.avatar_image);
            firstLetter = itemView.findViewById(R.id.first_letter);
            secondLetter = itemView.findViewById(R.id.second_letter);
        }
    }
}
