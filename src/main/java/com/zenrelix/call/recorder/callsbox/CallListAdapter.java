/*
 * Feeds a RecyclerView with the recordings of one list type taken from RecordStore, mixing call
 * rows, day header rows and ad placeholder rows in the single items list. reloadItems copies the
 * store into items and, for list type 0, insertAds splices placeholders in. onAdsLoaded then maps
 * each placeholder's list index to an ad index in adPositions, which bindAdView reads when the row
 * is drawn. Row selection lives in RecordingRegistry keyed by adapter position, so selectItem,
 * deselectItem and isSelected all scan that shared list. filter and clearFilter rebuild items in
 * place and notify the view, and call rows fill contact data lazily from a cache or a
 * RecordLoadTask.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class CallListAdapter extends RecyclerView.Adapter<CallRowViewHolder>  implements RecordingStateListener {

    /**
     * View type codes returned by getItemViewType; the four ad codes correspond to
     * RecordingInfo.adType values 1 to 4 in order, and -1 marks a null item.
     */
    private static final int VIEW_TYPE_ENTRY = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_AD_ITEM = 2;
    private static final int VIEW_TYPE_AD_ITEM_LARGE = 3;
    private static final int VIEW_TYPE_AD_ITEM_NEW = 4;
	private static final int VIEW_TYPE_AD_ITEM_PREMIUM = 5;

	private Context context;
	private RecordingListFragment fragment;

    /**
     * Set true only at the end of a reload for list type 0.
     */
    boolean initialized = false;

    // Holds call entries, day headers and ad placeholders
    private final List<RecordingInfo> items = new ArrayList<>();

      /**
       * Maps the list index of an ad placeholder to the ad index passed to NativeAdManager.getAd;
       * filled by onAdsLoaded and cleared by both insertAds and onAdsLoaded.
       */
      ConcurrentHashMap<Integer, Integer> adPositions = new ConcurrentHashMap<>();

	LayoutInflater inflater;

	Resources resources = null;
	
	Drawable cloudEmptyIcon;
	Drawable cloudIcon;

	Drawable incomingIcon;
	Drawable outgoingIcon;

	/**
	 * Pixel sizes converted from 58dp and 84dp in the constructor.
	 */
	int smallHeight;
	int largeHeight;

	/**
	 * True between filter and clearFilter; clearFilter does nothing while it is false.
	 */
	boolean filtering = false;
	String searchQuery;
	/**
	 * Posts the delayed highlight animation started by selectItem.
	 */
	private final Handler handler = new WeakHandler(this);
	int listType;
	/**
	 * Keeps insertAds from splicing placeholders in twice; only reloadItems resets it.
	 */
	boolean adsInserted = false;

	/**
	 * Context, fragment and listType must be set before reloadItems runs at the end, because
	 * loading and ad insertion read them. Any exception is only printed, so a failure part way
	 * leaves the later fields unset.
	 */
	public CallListAdapter(Context context, int listType, RecordingListFragment fragment) {
        try {
            resources = context.getResources();
            inflater = LayoutInflater.from(context);

            this.context = context;

            this.fragment = fragment;
            this.listType = listType;

            smallHeight = (int) dpToPx(context, 58.0f);
            largeHeight = (int) dpToPx(context, 84.0f);
            incomingIcon = resources.getDrawable(R.drawable.ic_incoming_call);
            outgoingIcon = resources.getDrawable(R.drawable.ic_outgoing_call);
            cloudEmptyIcon = resources.getDrawable(R.drawable.ic_cloud_empty);
            cloudIcon = resources.getDrawable(R.drawable.ic_cloud);

            initialized = false;
            reloadItems();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Turns whole seconds into mm:ss, or hh:mm:ss once there is at least an hour: 3725 gives 1 h,
	 * 2 min and 5 s, so 01:02:05, while 65 gives 01:05.
	 */
	private String formatDuration(int duration) {
		int hours = duration / 3600;
	    int minutes = (duration % 3600) / 60;
	    int seconds = duration % 60;

	    if (hours > 0) {
	    	return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	    }
	    else {
			return twoDigits(minutes) + ":" + twoDigits(seconds);
	    }

	}

	/**
	 * Left-pads single digits with a zero, so 7 becomes 07 and 42 stays 42.
	 */
	private String twoDigits(int val) {
		if (val == 0) {
			return "00";
		}

		if (val/10 == 0) {
			return "0" + val;
		}
		else {
			return String.valueOf(val);
		}
	}

	/**
	 * Does nothing before the install period is over or while the list is empty. If ads are
	 * already held when placeholders exist, they are mapped at once through onAdsLoaded.
	 */
	public void insertAds(int listType) {
        if (!ActivityTracker.isInstallPeriodOver(context)) {
            return;
        }
		try {
			adPositions.clear();
			int adSize = getItemCount();
			if (adSize == 0) {
				return;
			}
			if(!adsInserted) {
				adsInserted = true;
				// Insert ad placeholders into the list
				List<RecordingInfo> adItems = RecordStore.getRecordList(listType);
				int size1 = adItems.size();
				// Placeholders (adType 1) go in at index 3 and then at every tenth index after it,
				// and each insertion raises size1 so the loop runs one step further. For 25
				// records, inserts at 3, 13 and 23 lift size1 to 28, the loop stops after i = 27
				// and items holds 28 rows.
				for (int c = 0, i = 0; c < size1; c++, i++) {
					int startOffset = i - 3;
					if (i == 3 || (startOffset > 0 && startOffset % 10 == 0)) { // insert at index 3 and each next 10 indexes
						RecordingInfo adItem = new RecordingInfo();
						adItem.adType = 1; // ad placeholder
						items.add(i, adItem);
						size1++;
					}
				}
			}
			if (NativeAdManager.getInstance().hasAds()) {
				onAdsLoaded();
			}
		} catch (Exception e) {
			e.printStackTrace();
            CrashReporter.recordException(e);
		}
	}

	/**
	 * Type VIEW_TYPE_AD_ITEM gets a placeholder layout with no parent; the three native-ad types
	 * share one ad layout inflated against the parent without attaching. Any other type yields
	 * null, which onCreateViewHolder replaces with a dummy view.
	 */
	private View createAdView(int viewType, ViewGroup convertView) {

		// Make an ad view
		View view = null;
		if (viewType == VIEW_TYPE_AD_ITEM) {
			view = inflater.inflate(R.layout.dummy_new, null, false);
		} else if (viewType == VIEW_TYPE_AD_ITEM_LARGE || viewType == VIEW_TYPE_AD_ITEM_NEW || viewType == VIEW_TYPE_AD_ITEM_PREMIUM) {
				if (DebugFlags.DEBUG) {
					Log.d("FileRecyclerAdapter", "getNativeAdRecycleView: NativeAd");
				}
				view = inflater.inflate(R.layout.google_list_ad, convertView, false);
		}

		return view;
	}

	/**
	 * Populates a {@link NativeAdView} object with data from a given
	 * {@link NativeAd}.
	 *
	 * @param nativeAd the object containing the ad's assets
	 */
	private void populateAdView(Context context, NativeAd nativeAd, CallRowViewHolder viewHolder) {

		// The holder's container is cast to NativeAdView without a check; asset views are
		// registered before their content is set, and setNativeAd comes last.
		NativeAdView nativeAdView = (NativeAdView) viewHolder.adContainer;
		try {
			// Set the media view.
			nativeAdView.setMediaView(viewHolder.adMedia);

			// Set other ad assets.
			nativeAdView.setHeadlineView(viewHolder.adTitle);
			nativeAdView.setCallToActionView(viewHolder.ctaText);
			nativeAdView.setIconView(viewHolder.adIcon);

			((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
			nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());

			// Call to action and icon may be missing.
			if (nativeAd.getCallToAction() == null) {
				// INVISIBLE keeps the button's space in the layout, whereas a missing icon below
				// is removed with GONE.
				nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
			} else {
				nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
				((TextView) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
			}

			// When an icon exists, the image is cleared first so a recycled row does not show the
			// previous ad's icon while Glide loads the new one; the DATA strategy caches the
			// fetched source data on disk.
			if (nativeAd.getIcon() == null) {
				nativeAdView.getIconView().setVisibility(View.GONE);
			} else {
				((ImageView) nativeAdView.getIconView()).setImageDrawable(null);
				Uri uri = nativeAd.getIcon().getUri();
				if (uri != null) {
					com.bumptech.glide.Glide.with(context)
							.load(uri)
							.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
							.into((ImageView) nativeAdView.getIconView());
				}

				nativeAdView.getIconView().setVisibility(View.VISIBLE);
			}
			// Binds the populated view to the native ad.
			nativeAdView.setNativeAd(nativeAd);
			if (DebugFlags.DEBUG) {
				Log.d("FileRecyclerAdapter", "Create Ad: " + nativeAd.getHeadline());
			}
		} catch (Exception e) {
			Log.e("FileRecyclerAdapter", "populateAdView err", e);
            CrashReporter.recordException(e);
		}
	}
	
	/**
	 * Shows the divider under an ad row only when a following row exists and is not a header; the
	 * last row and a row just before a header get none.
	 */
	private void updateLayoutVisibility(FrameLayout adDelimiter, int listPos) {
        try {
			final int rowCount = this.getItemCount();
			if ((listPos + 1) < rowCount) {
				RecordingInfo fileItem = items.get(listPos + 1);
				if (fileItem != null && !fileItem.isHeader) {
					adDelimiter.setVisibility(View.VISIBLE);
				}
				else {
					adDelimiter.setVisibility(View.GONE);
				}
			}
			else {
				adDelimiter.setVisibility(View.GONE);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
            CrashReporter.recordException(e);
		}
	}



    /**
     * Scrolls to the first entry recorded on the same day as the given item.
     */

    public void scrollToCurrentItem(RecyclerView fileListView, CallEntry day) {
        // Loops over as many indices as the store list has but reads the adapter's items, skipping
        // headers and ad placeholders. The first call row whose timestamp falls on day.dayTime is
        // scrolled to one row higher at zero offset, so the row above it sits on top. Any
        // exception, such as an unparsable timestamp or an index past the end of items, ends the
        // search without scrolling.
        int totalItems = RecordStore.getRecordList(listType).size();

        for(int c = 0; c < totalItems; c++) {
            try {
                RecordingInfo item = items.get(c);
                if(!item.isHeader) {
                    if((item.adType == 0)) {
                        // The given day's time is compared against each entry's parsed timestamp.
                        if (RecordingLoaderFragment.isSameDay(day.dayTime, Long.parseLong(item.timestamp))) {
							LinearLayoutManager mLayoutManager = (LinearLayoutManager) fileListView.getLayoutManager();
							if (mLayoutManager != null) {
								mLayoutManager.scrollToPositionWithOffset(c - 1, 0);
							}
                            break;
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Marks the items of the record list as loaded
     */
    public void markAllLoaded() {
        // Only items that are neither loaded nor headers are filled.
        int totalItems = RecordStore.getRecordList(listType).size();

        // Each unloaded non-header record is passed through CallDataManager.fillContactInfo and
        // the object it returns is flagged loaded; onBindViewHolder starts no load for records
        // flagged this way.
        for(int c = 0; c < totalItems; c++) {
            RecordingInfo item = RecordStore.getRecordList(listType).get(c);
            if(!item.isLoaded && !item.isHeader) {
                item = CallDataManager.getInstance().fillContactInfo(item);
                item.isLoaded = true;
            }
        }
    }


	/**
	 * At a density of 2.0, 58dp becomes 116 px.
	 */
	public float dpToPx(Context context, float valueInDp) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}

	/**
	 * Acts as a toggle: an already selected position is deselected and false comes back. Otherwise
	 * highlightItem is appended to the registry list, the first entry with this position and a
	 * non-null layout gets its highlight posted after 100 ms, and true is returned; with no such
	 * entry the result is false though the item stays added.
	 */
	public boolean selectItem(int position, RecordingItem highlightItem) {

		boolean deselect = deselectItem(position, highlightItem);

		if(deselect) {
			return false;
		}

		try {
			// Searching for this position in the selected list
			RecordingRegistry.getInstance().getList(listType).add(highlightItem);
			int totalItems = RecordingRegistry.getInstance().getList(listType).size();

			for(int e = 0; e < totalItems; e++) {

				RecordingItem item = RecordingRegistry.getInstance().getList(listType).get(e);
				if(item.position == position) {
					if(item.layout != null) {
						
						Runnable badgeAnimator = createHighlightRunnable(item);
						handler.postDelayed(badgeAnimator, 100);
						
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return false;

	}
	
	/**
	 * Runs on the handler: shows the check layout, bounces it in over 400 ms and paints the row
	 * with the selected background.
	 */
	private Runnable createHighlightRunnable(final RecordingItem item) {
		return new Runnable() {
			
			@Override
			public void run() {
				item.layout.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.BounceIn)
				.duration(400)
				.interpolate(new AccelerateInterpolator())
				.playOn(item.layout);
				item.view.setBackgroundColor(CallRecorderApp.getAppContext().getResources().getColor(R.color.selected_row_background));
			}
		};
	}

	/**
	 * Filters the list by search query
	 * @param searchString the text to look for in name, number and note
	 */
	public void filter(String searchString) {
		// Rebuilds items from the store list with only the records whose name, phone or note
		// contains the query as literal text, ignoring case; Pattern.quote keeps characters such
		// as + or ( from acting as regex syntax, so 55 matches the phone +1 555 0100. Fields are
		// tried in that order, null fields are skipped and a record is added at most once. Ad
		// placeholders are not carried over.
		try {
			searchQuery = searchString;
			filtering = true;
			items.clear();
			int totalItems = RecordStore.getRecordList(listType).size();

			for(int s = 0; s < totalItems; s++) {
				RecordingInfo call = RecordStore.getRecordList(listType).get(s);
				if (call.name != null && Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE).matcher(call.name).find()) {
					items.add(call);
				}
				else if (call.phone != null && Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE).matcher(call.phone).find()) {
					items.add(call);
				}
				else if (call.note != null && Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE).matcher(call.note).find()) {
					items.add(call);
				}
			}
			notifyDataSetChanged();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores the whole store list; ad placeholders are not inserted again here.
	 */
	public void clearFilter() {
		if(!filtering) {
			return;
		}
		
		items.clear();
		filtering = false;
        items.addAll(RecordStore.getRecordList(listType));
		notifyDataSetChanged();
	}

	/**
	 * Removes the first registry entry with this position and returns true; the check mark is
	 * hidden and the ripple background restored on the views of highlightItem. An exception is
	 * printed and gives false.
	 */
	public boolean deselectItem(int position, RecordingItem highlightItem) {
		try {
			// Searching for this position in the selected list
			int totalItems = RecordingRegistry.getInstance().getList(listType).size();

			for(int e = 0; e < totalItems; e++) {

				RecordingItem item = RecordingRegistry.getInstance().getList(listType).get(e);
				if(item.position == position) {
					highlightItem.layout.setVisibility(View.GONE);
					highlightItem.view.setBackgroundDrawable(CallRecorderApp.getAppContext().getResources().getDrawable(R.drawable.ripple_list_item));
					RecordingRegistry.getInstance().getList(listType).remove(e);
					return true;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Linear scan of the registry list for this list type; true if any entry has this adapter
	 * position.
	 */
	public boolean isSelected(int position) {
		// Searching for this position in the selected list
		int totalItems = RecordingRegistry.getInstance().getList(listType).size();

		for(int e = 0; e < totalItems; e++) {

			RecordingItem item = RecordingRegistry.getInstance().getList(listType).get(e);
			if(item.position == position) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onBindViewHolder(CallRowViewHolder callRowViewHolder, int position) {
		try {
			// Ad and header rows take their own paths and everything else is bound as a call row.
			// Any exception in the call-row path is logged and reported, leaving the rest of that
			// row unbound.
			final int itemViewType = getItemViewType(position);


			// Check if an Ad can be placed at this position
			if(itemViewType ==  VIEW_TYPE_AD_ITEM
					|| itemViewType ==  VIEW_TYPE_AD_ITEM_LARGE
					|| itemViewType ==  VIEW_TYPE_AD_ITEM_NEW
					|| itemViewType ==  VIEW_TYPE_AD_ITEM_PREMIUM) {
				bindAdView(callRowViewHolder, position);

			}
			else if(itemViewType == VIEW_TYPE_HEADER) {
				final RecordingInfo titleItem = items.get(position);
				callRowViewHolder.dateText.setText(titleItem.headerText);

			}
			else {
				// The holder is stored as the tag so the fragment's click listeners can find the
				// row they came from.
				callRowViewHolder.fullRowHolder.setOnClickListener(fragment.clickListener);
				callRowViewHolder.fullRowHolder.setOnLongClickListener(fragment.longClickListener);
				callRowViewHolder.fullRowHolder.setTag(callRowViewHolder);
				RecordingInfo item = items.get(position);

				// A cache hit marks the cached record loaded and uses it for this bind. A miss
				// starts a RecordLoadTask for this holder and position, and until it ends the row
				// shows only the phone number, with blank name, initials and avatar.
				if (!item.isLoaded) {
					// Try the cache first
					RecordingInfo cacheItem = CallDataManager.getInstance().fillFromCache(item);
					if (cacheItem == null) {
						try {
							new RecordLoadTask(callRowViewHolder, position, item, context, this).execute();
						}
						catch(Exception e) {
							e.printStackTrace();
                            CrashReporter.recordException(e);
						}

					}
					else {
						cacheItem.isLoaded = true;
						item = cacheItem;
					}

				}

				if(item.isLoaded) {
					fillRowData(item, (CallRowViewHolder) callRowViewHolder, context);
				}
				else {
					callRowViewHolder.firstLetter.setText("");
					callRowViewHolder.secondLetter.setText("");
					callRowViewHolder.userName.setText("");
					callRowViewHolder.phoneNumber.setText(item.phone);
					callRowViewHolder.avatarImage.setImageDrawable(null);
				}
				callRowViewHolder.dotsMenu.setOnClickListener(fragment.actionListener);
				callRowViewHolder.dotsMenu.setTag(callRowViewHolder);

				// timestamp must be epoch milliseconds as decimal text; a parse failure jumps to
				// the outer catch and skips the rest of the row.
				callRowViewHolder.callDate.setText(DateUtils.getRelativeDateTimeString(context, Long.parseLong(item.timestamp), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

				// Hide the delimiter before a header or at the end of the list
				try {
					// Same divider rule as updateLayoutVisibility.
					final int rowCount = this.getItemCount();
					if ((position + 1) < rowCount) {
						RecordingInfo fileItem = items.get(position + 1);
						if (fileItem != null && !fileItem.isHeader) {
							callRowViewHolder.delimiter.setVisibility(View.VISIBLE);
						} else {
							callRowViewHolder.delimiter.setVisibility(View.GONE);
						}
					} else {
						callRowViewHolder.delimiter.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
                    CrashReporter.recordException(e);
				}

				if (item.isPlaying) {
					callRowViewHolder.playAnimImage.setVisibility(View.VISIBLE);
				}
				else {
					callRowViewHolder.playAnimImage.setVisibility(View.GONE);
				}

				// Selection look is reapplied on every bind because recycled holders keep whatever
				// the last bound row set.
				if (isSelected(position)) {
					callRowViewHolder.jokeRowHeader.setBackgroundColor(resources.getColor(R.color.selected_row_background));
					callRowViewHolder.checkHolder.setVisibility(View.VISIBLE);
				}
				else {
					callRowViewHolder.jokeRowHeader.setBackgroundDrawable(resources.getDrawable(R.drawable.ripple_list_item));
					callRowViewHolder.checkHolder.setVisibility(View.GONE);
				}

				// smallNote may be absent from the layout, hence the null checks.
				if(item.note != null && item.note.length() > 0) {
					if(callRowViewHolder.smallNote != null) {
						callRowViewHolder.smallNote.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(callRowViewHolder.smallNote != null) {
						callRowViewHolder.smallNote.setVisibility(View.GONE);
					}
				}

				// Only the exact type inc gets the incoming icon; null or any other value shows
				// outgoing.
				if(item.type != null && item.type.contentEquals("inc")) {
					callRowViewHolder.callType.setImageDrawable(incomingIcon);
				}
				else {
					callRowViewHolder.callType.setImageDrawable(outgoingIcon);
				}

				// Show cloud icon based on the file upload status
				int syncStatus = item.syncStatus;
				// 0 shows an empty cloud, 1 starts the frame animation of the uploading drawable
				// and 2 shows a filled cloud; any other value leaves the icon as it was.
				if (syncStatus == 0) {
					callRowViewHolder.cloudIcon.setImageDrawable(cloudEmptyIcon);
				}
				else if (syncStatus == 1) {
					callRowViewHolder.cloudIcon.setImageResource(R.drawable.cloud_uploading_animation);
					AnimationDrawable frameAnimation = (AnimationDrawable) callRowViewHolder.cloudIcon.getDrawable();
					frameAnimation.start();
				}
				else if (syncStatus == 2) {
					callRowViewHolder.cloudIcon.setImageResource(R.drawable.ic_cloud);
				}

				// Guard against an empty or malformed duration
				try {
					// duration is whole seconds as text; null or empty is written back on the item
					// as 0, so empty shows 00:00 and 125 shows 02:05. Text that is not a number is
					// printed and the previous durationString is shown.
					if (item.duration == null || item.duration.length() == 0) {
						item.duration = "0";
					}
					item.durationString = formatDuration(Integer.parseInt(item.duration));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				callRowViewHolder.callDuration.setText(item.durationString);
			}
		}
		catch(Exception e) {
			Log.e("FileRecyclerAdapter", "onBindViewHolder err", e);
            CrashReporter.recordException(e);
		}
	}

	/**
	 * The avatar is cleared before Universal Image Loader loads userId into it, so a recycled row
	 * does not keep an old picture; an OutOfMemoryError there is reported and binding goes on.
	 */
	public void fillRowData(RecordingInfo item, CallRowViewHolder callRowViewHolder, Context context) {
		callRowViewHolder.avatarImage.setImageDrawable(null);

		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.userId,
					callRowViewHolder.avatarImage,
					CallRecorder.getDisplayOptions());
		} catch (OutOfMemoryError e) {
			CrashReporter.recordException(e);
		}

		// A phone value of Welcome gets a fixed display name.
		if((item.phone != null) && (item.phone.contentEquals("Welcome"))) {
			item.name = "CallBOX";
		}

        try {
            // With no name the phone goes in the name slot and a string resource fills the number
            // slot.
            if ((item.name == null) || (item.name.length() == 0)) {
                callRowViewHolder.phoneNumber.setText(context.getResources().getString(R.string.ignore_contacts));
                callRowViewHolder.userName.setText(item.phone);
            } else {
                callRowViewHolder.userName.setText(item.name);
                callRowViewHolder.phoneNumber.setText(item.phone);
            }

            //initials
            if ((item.name == null || item.name.length() == 0)) {
                callRowViewHolder.firstLetter.setText("?");
                callRowViewHolder.secondLetter.setText("");
            } else {
                callRowViewHolder.firstLetter.setText("");
                callRowViewHolder.secondLetter.setText("");
                // Initials come from the first two whitespace-separated words: Ann Lee gives A and
                // L. A leading space makes the first token empty, so for " Ann" only the second
                // slot gets A.
                String[] tokens = item.name.split("\\s+");
                if (tokens != null && tokens.length > 0 && tokens[0] != null && tokens[0].length() > 0) {
                    callRowViewHolder.firstLetter.setText(tokens[0].substring(0, 1));
                }
                if (tokens != null && tokens.length > 1 && tokens[1] != null && tokens[1].length() > 0) {
                    callRowViewHolder.secondLetter.setText(tokens[1].substring(0, 1));
                }

            }

            // On API 28 and up a row shown as Private becomes an underlined link to the fragment's
            // contact listener; every other row has the underline, listener and tag removed,
            // because views are recycled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (callRowViewHolder.userName.getText().toString().equals("Private")) {
                    callRowViewHolder.userName.setPaintFlags(callRowViewHolder.userName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    callRowViewHolder.userName.setClickable(true);
                    callRowViewHolder.userName.setOnClickListener(fragment.contactListener);
                    callRowViewHolder.userName.setTag(callRowViewHolder);
                } else {
                    callRowViewHolder.userName.setPaintFlags(callRowViewHolder.userName.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    callRowViewHolder.userName.setClickable(false);
                    callRowViewHolder.userName.setOnClickListener(null);
                    callRowViewHolder.userName.setTag(null);
                }
            }
        }
        catch(Exception e) {
			Log.e("FileRecyclerAdapter", "fillRowData err", e);
            CrashReporter.recordException(e);
        }

	}

	/**
	 * adType is checked before isHeader, so a row flagged both ways is drawn as an ad. A null
	 * entry gives -1, which onCreateViewHolder serves with a dummy layout.
	 */
	@Override
	public int getItemViewType(int position) {

		RecordingInfo item = items.get(position);

		if (item == null) {
			return -1;
		} else if (item.adType == 1) {
			return VIEW_TYPE_AD_ITEM;
		} else if (item.adType == 2) {
			return VIEW_TYPE_AD_ITEM_LARGE;
		} else if (item.adType == 3) {
            return VIEW_TYPE_AD_ITEM_NEW;
        } else if (item.adType == 4) {
		    return VIEW_TYPE_AD_ITEM_PREMIUM;
        } else if (item.isHeader) {
            return VIEW_TYPE_HEADER;
		} else {
            return VIEW_TYPE_ENTRY;
		}
	}

	/**
	 * Every path ends with a non-null view: a missing or failed inflation falls back to the dummy
	 * layout with type -1.
	 */
	@Override
	public CallRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View theView = null;
		int theViewType = viewType;
        if (theViewType == -1) {
            CrashReporter.log("VIEW_TYPE_DUMMY, returning dummy");
            theView = inflater.inflate(R.layout.dummy, null, false);
        } else if (theViewType == VIEW_TYPE_AD_ITEM
				|| theViewType == VIEW_TYPE_AD_ITEM_LARGE
				|| theViewType == VIEW_TYPE_AD_ITEM_NEW
				|| theViewType == VIEW_TYPE_AD_ITEM_PREMIUM) {
            theView = createAdView(theViewType, parent);
            if (theView != null) {
                theView.setClickable(true);
            }
        } else if (theViewType == VIEW_TYPE_HEADER) {
			if(DebugFlags.DEBUG) {
				Log.d("FileRecyclerAdapter", "Creating new HEADER view!**********************");
			}
            theView = inflater.inflate(R.layout.call_day_row_header, parent, false);
        } else {
            try {
                theView = inflater.inflate(R.layout.call_row, parent, false);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
        }

        if (theView == null) {
            CrashReporter.log("convertView is null, returning dummy");
            theView = inflater.inflate(R.layout.dummy, null, false);
            theViewType = -1;
        }
        return new CallRowViewHolder(theView, theViewType);

    }


	/**
	 * Both branches return the size of items, which counts headers and ad placeholders.
	 */
	@Override
	public int getItemCount() {

		if(initialized && !filtering) {
			return items.size();
		}
		else {
			return items.size();
		}
	}

	
	/**
	 * Returns the backing list itself; callers that change it must notify the adapter.
	 */
	public List<RecordingInfo> getItems() {
		return items;
	}

	/**
	 * Resets adsInserted and copies the store list in again. List type 1 is refreshed and returned
	 * early, other types except 0 return with no change notification, and neither sets
	 * initialized. Only type 0 can get ads: when not ad-free and the list ad mode is 1, insertAds
	 * runs before the single notify.
	 */
	public void reloadItems() {

		items.clear();

		adsInserted = false;
		items.addAll(RecordStore.getRecordList(listType));

		if (listType == 1) {
            CallListAdapter.this.notifyDataSetChanged();
            return;
        }

		if ((listType != 0)) {
		    return;
        }

        if (!AppSettings.getInstance().isAdFree()) {
            if (AppSettings.getInstance().getListAdMode() == 1) {
                insertAds(listType);
            }
        }

		CallListAdapter.this.notifyDataSetChanged();			
		initialized = true;
	}

	/**
	 * Rewinds the ad cursor to 0 so ads go to placeholders in list order. A placeholder with no
	 * next holder keeps its adType and gets no adPositions entry; a holder with an ad sets adType
	 * 2, 3 or 4 from its position 0, 1 or 2, and one without an ad sets adType 1. If holders come
	 * with positions 0 then 1, placeholders at rows 3 and 13 map 3 to 0 and 13 to 1. No change
	 * notification is sent here.
	 */
	public void onAdsLoaded() {
		Log.d("FileRecyclerAdapter", "adsLoaded()**********************");
		adPositions.clear();
		NativeAdManager.getInstance().nextAdIndex = 0;
		final int totalCount = getItemCount();
		for (int c = 0; c < totalCount; c++) {
			RecordingInfo recordingInfo = items.get(c);
			if (recordingInfo.adType > 0) {
				NativeAdHolder nativeAdHolder = NativeAdManager.getInstance().nextAd();
				if (nativeAdHolder == null) {
				    continue;
                }

				if (nativeAdHolder.nativeAd != null) {
                    if (nativeAdHolder.position == 0) {
                        recordingInfo.adType = 2;
                    } else if (nativeAdHolder.position == 1) {
                        recordingInfo.adType = 3;
                    } else if (nativeAdHolder.position == 2) {
                        recordingInfo.adType = 4;
                    }
                } else {
                    recordingInfo.adType = 1;
                }
				adPositions.put(c, nativeAdHolder.position);
			}
		}
	}

	/**
	 * Only rows recorded in adPositions get an ad; without one the row keeps its inflated layout
	 * and its divider is not touched. A holder without a NativeAd skips population but still sets
	 * the divider.
	 */
	private void bindAdView(CallRowViewHolder callRowViewHolder, int position) {
		NativeAdHolder nativeAdHolder = null;
		if (adPositions.containsKey(position)) {
			int value = adPositions.get(position);
			nativeAdHolder = NativeAdManager.getInstance().getAd(value);
			Log.d("FileRecyclerAdapter", "FOUND ADD AT POSITION:" + position + ", index:" + value);
		}
		if (nativeAdHolder == null) {
			return;
		}

		NativeAd nativeAd = nativeAdHolder.nativeAd;
		if (nativeAd != null) {
			populateAdView(context, nativeAd, callRowViewHolder);
		}

		updateLayoutVisibility(callRowViewHolder.adDelimiter, position);
	}

	/**
	 * Clears the selection list and refreshes the view
	 */
	public void clearAll() {

        // The registry list is cleared before the notify so rebound rows find nothing selected,
        // then the fragment refreshes its view.
        RecordingRegistry.getInstance().getList(listType).clear();
		CallListAdapter.this.notifyDataSetChanged();
        
        fragment.refreshRecyclerView();
	}

	@Override
	public void onRecordingStatus(int state, int position,
			int duration) {
	}
}
