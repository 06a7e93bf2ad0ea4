/*
 * Plays back one recorded call inside a sliding panel. newInstance packs the call details into
 * fragment arguments, and onCreateView reads them back, binds the views and calls createPlayer,
 * which builds an AudioPlayerControl for the file and passes this fragment to it. Once onPrepared
 * runs, playback starts and two handler loops begin: positionUpdater samples the player position
 * into currentPosition and currentSeconds, and seekBarUpdater copies that shared position to the
 * seek bar and time label. An optional Visualizer feeds FFT data to a VisualizerRenderer on a GL
 * surface, and onPanelSlide switches between compact and expanded layouts as the panel is dragged.
 */
package com.zenrelix.call.recorder.callsbox;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrelix.call.recorder.callsbox.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import graphics.VisualizerRenderer;

public class CallPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer
	.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Static, so it is shared by every instance: onCreateView sets it to true and onDestroy sets
	 * it back to false.
	 */
	public static boolean isPlayerActive = false;

	long pendingTime = 0;
	/**
	 * Whole seconds of currentPosition. positionUpdater writes it and updateProgress compares it
	 * with lastShownSeconds.
	 */
	int currentSeconds = 0;
	/**
	 * Seconds value last written to currentTimeText, so updateProgress can skip rewriting the
	 * label until the second changes.
	 */
	int lastShownSeconds = 0;
	/**
	 * durationSeconds times 1000, used as the seek bar maximum and as the clamp for forward skips;
	 * for example, 95 s gives 95000.
	 */
	int maxDurationMs;
	private SeekBar seekBar=null;
	/**
	 * Null before createPlayer and after onDestroy; both updater runnables stop rescheduling once
	 * it is null.
	 */
	private AudioPlayerControl player = null;
	/**
	 * Position in ms that onPrepared seeks to when it is above 0; switchPlaybackMode fills it
	 * before rebuilding the player.
	 */
	int resumePosition = 0;
	boolean prepared = false;

	/**
	 * False until the first FFT capture arrives; that first capture creates the renderer instead
	 * of feeding it data.
	 */
	boolean visualizerReady = false;

	/**
	 * Last sampled playback position in ms, shared by the two runnables and reset to 0 on
	 * completion.
	 */
	int currentPosition = 0;
	/**
	 * True once onPanelSlide has applied the expanded layout, false again after it switches back
	 * to the compact one.
	 */
	private boolean collapsed = false;
	private float lastSlideOffset = 0;
	/**
	 * Thresholds are panel slide offsets between 0 and 1; both switch points sit at 0.15.
	 */
	private float expandThreshold = 0.15f;
	private float collapseThreshold = 0.15f;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * both loops run there.
	 */
	private Handler progressHandler = new Handler();
	private Handler timeHandler = new Handler();

	private String filePath;
	private String userName;
	private String phoneNumber;
	private int callState;
	private String userId;

	private int durationSeconds;
	private int fileSize;
	private String callType;
	private String timestamp;
	private String folderName;
	private String fileName;

	/**
	 * When true, skips the rating prompt in onCompletion and onDestroy; onCreateView resets it to
	 * false.
	 */
	private boolean suppressServiceStop = false;

	private VisualizerRenderer renderer;
	private GLSurfaceView glSurface;
	/**
	 * Created in linkVisualizer, disabled on pause, completion and destroy, and released only in
	 * createPlayer.
	 */
	Visualizer visualizer;

	TextView currentTimeText;
	ImageView expandButton;
	ImageButton playButton;
	ImageButton playBigButton;
	ImageButton rewindButton;
	ImageButton forwardButton;
	LinearLayout smallLabelsLayout;
	FrameLayout fakeLabelsLayout;
	LinearLayout playControls;
	LinearLayout headerLayout;
	LinearLayout visualizerLayout;

	ImageView callTypeImage;
	ImageView syncStatusImage;

	TextView lengthText;
	TextView sizeText;

	View rootView;

	public FrameLayout fabMenuBackground;

	/**
	 * The duration string is parsed here, and any parse failure (null or non-numeric) leaves 0.
	 * That gives a 0:00 total and a seek bar maximum of 0. For example, "95" is stored as 95.
	 */
	public static CallPlayerFragment newInstance(int callState, String filePath,
	                                             String userName, String duration, int size, String timestamp,
	                                             String userId, String callType, String phone, String folder,
	                                             String fileName) {
		CallPlayerFragment f = new CallPlayerFragment();
		Bundle args = new Bundle();

		args.putInt("state", callState);
		args.putInt("size", size);
		int durationInt = 0;
		try {
			durationInt = Integer.parseInt(duration);
		} catch (Exception ex) {

		}

		args.putInt("duration", durationInt);
		args.putString("type", callType);
		args.putString("fullpath", filePath);
		args.putString("username", userName);
		args.putString("timestamp", timestamp);
		args.putString("userid", userId);
		args.putString("phone", phone);
		args.putString("folder", folder);
		args.putString("filename", fileName);
		f.setArguments(args);
		return f;
	}

	/**
	 * Flips the speaker setting, remembers the current position and rebuilds the player, so the
	 * new player resumes there in onPrepared. Needs a non-null player, or getCurrentPosition
	 * throws.
	 */
	public void switchPlaybackMode() {
		if(AppSettings.getInstance().isPlaybackSpeaker()) {
			AppSettings.getInstance().setPlaybackSpeaker(false);
		} else {
			AppSettings.getInstance().setPlaybackSpeaker(true);
		}
		resumePosition =  player.getCurrentPosition();
		createPlayer();
	}

	View.OnClickListener panelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// Collapse/Expand buttons switch the panel state, Close closes the player
			if (id == R.id.collapse_button) {
				CallRecorder.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			} else if (id == R.id.expand_button) {
				CallRecorder.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			}
			// Checked separately from the collapse/expand chain; the ids differ, so only one
			// branch acts per click.
			if (id == R.id.close_button) {
				CallRecorder.getInstance().closePlayerPanel();
			}
       }
	};

	/**
	 * Rewind and forward move by 5000 ms and the play buttons toggle playback; any exception is
	 * only printed.
	 */
	View.OnClickListener playerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			try {
				if (id == R.id.av_rew) {
					// Example: at 3200 ms, swValue is -1800. The seek bar is given -1800, while
					// the player and the label get the clamped 0.
					int swValue = player.getCurrentPosition() - 5000; // 5 sec
					seekBar.setProgress(swValue);
					int seekValue = swValue >= 0 ? swValue : 0;
					player.seekTo(seekValue);
					currentTimeText.setText(NetworkUtils.formatMillisToTime(seekValue));

				} else if (id == R.id.av_forward) {
					int swValue = player.getCurrentPosition() + 5000;// 5 sec
					// Example: at 93000 ms with a 95000 ms maximum, 98000 is clamped to 95000.
					swValue = swValue > maxDurationMs ? maxDurationMs : swValue;
					seekBar.setProgress(swValue);
					player.seekTo(swValue);
					currentTimeText.setText(NetworkUtils.formatMillisToTime(swValue));

				} else if (id == R.id.av_play || id == R.id.av_play_big) {
					if (player.isPlaying()) {
						// going from playing to paused
						player.pause();
						if(visualizer != null) {
							visualizer.setEnabled(false);
						}
						playButton.setBackgroundResource(R.drawable.play_selector);
						playBigButton.setBackgroundResource(R.drawable.play_selector);
					} else {
						// going from paused to playing
						player.start();
						// The visualizer is enabled off the main thread, while both loops are
						// posted again because onCompletion removes them.
						new Thread(() -> enableVisualizer()).start();
						progressHandler.post(seekBarUpdater);
						timeHandler.post(positionUpdater);
						playButton.setBackgroundResource(R.drawable.pause_selector);
						playBigButton.setBackgroundResource(R.drawable.pause_selector);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Only re-enables a visualizer that already exists; it never creates one.
	 */
	private void enableVisualizer() {
		if(visualizer != null) {
			visualizer.setEnabled(true);
		}
		if (DebugFlags.DEBUG) {
			Log.d("CallRecorder", "mPlayButtonsClicked - Play clicked, enabled visualizer");
		}
	}

	/**
	 * When the audio ends, stops the progress updates, rewinds to the start
	 * and resets the play buttons.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops both loops before rewinding, so a pending tick cannot overwrite the reset
		// position.
		try {
			updatePlayButtons();
			progressHandler.removeCallbacks(seekBarUpdater);
			timeHandler.removeCallbacks(positionUpdater);

			// Passing 0 makes updateProgress show 0:00 and reset lastShownSeconds.
			currentPosition = 0;
			updateProgress(currentPosition);
			player.seekTo(0);
			player.pause();
			Log.w("CallRecorder", "CallPlayer finished playing");
			if(visualizer != null) {
				visualizer.setEnabled(false);
			}

			// An ad is shown when ActivityTracker allows it; otherwise the rating prompt appears
			// unless suppressServiceStop is set.
			if(ActivityTracker.isInterstitialAllowed(this.getActivity())) {
				ActivityTracker.showAd(this.getActivity());
			} else if (!suppressServiceStop) {
				AppRater appRater = AppRater.getInstance();
				appRater.forceShow(this.getActivity());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		Log.e("CallRecorder", "CallPlayer onCreateView");
		// Assumes the fragment was built with newInstance; without arguments, getArguments returns
		// null and this line throws.
		callState = getArguments().getInt("state");
		filePath = getArguments().getString("fullpath");
		userName = getArguments().getString("username");
		durationSeconds = getArguments().getInt("duration");
		timestamp = getArguments().getString("timestamp");
		userId = getArguments().getString("userid");
		phoneNumber = getArguments().getString("phone");
		fileSize = getArguments().getInt("size");
		callType = getArguments().getString("type");
		folderName = getArguments().getString("folder");
		fileName = getArguments().getString("filename");

		suppressServiceStop = false;

		isPlayerActive = true;

		// Inflated with a null parent, so the root's layout params come from the container the
		// fragment is added to.
		rootView = inflater.inflate(R.layout.sliding_player, null);
		TextView title = rootView.findViewById(R.id.user_name);
		TextView titleBig = rootView.findViewById(R.id.user_name_player_big);
		TextView dateBig = rootView.findViewById(R.id.date_player_big);
		try {
			// The timestamp is read as epoch milliseconds; if parsing fails, the exception is
			// printed and the date label is left unchanged.
			long timeInt = Long.parseLong(timestamp);
			dateBig.setText(DateUtils.formatDateTime(getContext(), timeInt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		TextView duration = rootView.findViewById(R.id.tv_total_time);
		currentTimeText = rootView.findViewById(R.id.tv_current_time);
		playButton = rootView.findViewById(R.id.av_play);
		playButton.setOnClickListener(playerClickListener);
		fabMenuBackground = rootView.findViewById(R.id.fab_menu_slide_background);
		fabMenuBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabMenuBackground.setVisibility(View.GONE);
				CallRecorder.getInstance().floatingMenu.collapse();
			}
		});
		expandButton = rootView.findViewById(R.id.expand_button);
		expandButton.setOnClickListener(panelClickListener);
		playBigButton = rootView.findViewById(R.id.av_play_big);
		playBigButton.setOnClickListener(playerClickListener);
		rewindButton = rootView.findViewById(R.id.av_rew);
		rewindButton.setOnClickListener(playerClickListener);
		smallLabelsLayout = rootView.findViewById(R.id.player_labels_small);
		fakeLabelsLayout = rootView.findViewById(R.id.player_labels_fake);
		syncStatusImage = rootView.findViewById(R.id.ic_player_syncstatus);
		// A callState of 0 shows the empty cloud icon, and any other value shows the full one.
		if(callState == 0) {
			syncStatusImage.setImageResource(R.drawable.ic_cloud_empty_small);
		} else {
			syncStatusImage.setImageResource(R.drawable.ic_cloud_full_small);
		}
		forwardButton = rootView.findViewById(R.id.av_forward);
		forwardButton.setOnClickListener(playerClickListener);
		((ImageButton) rootView.findViewById(R.id.collapse_button)).setOnClickListener(panelClickListener);
		((ImageButton) rootView.findViewById(R.id.close_button)).setOnClickListener(panelClickListener);

		playControls = rootView.findViewById(R.id.play_controls);
		headerLayout = rootView.findViewById(R.id.av_header);
		visualizerLayout = rootView.findViewById(R.id.av_visualizer);

		callTypeImage = rootView.findViewById(R.id.ic_player_call_type);
		ImageView callTypeImageSmall = rootView.findViewById(R.id.ic_player_call_type_small);

		// Only the exact string "inc" counts as incoming; null or any other value shows the
		// outgoing icon.
		if(callType != null && callType.contentEquals("inc")) {
			callTypeImage.setImageResource(R.drawable.ic_incoming_call_big);
			callTypeImageSmall.setImageResource(R.drawable.ic_incoming_call_big);
		} else {
			callTypeImage.setImageResource(R.drawable.ic_outgoing_call_big);
			callTypeImageSmall.setImageResource(R.drawable.ic_outgoing_call_big);
		}

		lengthText = rootView.findViewById(R.id.tv_length_player);

		sizeText = rootView.findViewById(R.id.ic_player_call_size);
		String readable = NetworkUtils.humanReadableByteCount(fileSize, true);
		sizeText.setText(readable);

		// Falls back to the phone number when the user name is null or empty.
		if(userName != null && userName.length()>0) {
			title.setText(userName);
			titleBig.setText(userName);

		} else {
			title.setText(phoneNumber);
			titleBig.setText(phoneNumber);
		}

		// The userId string is passed to ImageLoader as the image URI for the avatar.
		if(userId != null && userId.length()>0) {
			ImageView imageView = rootView.findViewById(R.id.avatar_image);
			ImageLoader.getInstance().displayImage(userId, imageView, CallRecorder.getDisplayOptions());
		}

		TextView firstLetter = rootView.findViewById(R.id.first_letter);
		TextView secondLetter = rootView.findViewById(R.id.second_letter);

		if(userName == null || userName.length() == 0) {
			// No user name: show a placeholder instead of initials
			firstLetter.setText("?");
			secondLetter.setText("");
		} else {
			firstLetter.setText("");
			secondLetter.setText("");
			// Example: "Ann Lee" gives "A" and "L", while "Ann" gives "A" and "". " Ann" splits
			// into "" and "Ann", so the first letter stays empty and the second becomes "A".
			String[] names = userName.split("\\s+");
			if (names != null && names.length > 0) {
				if (names[0] != null && names[0].length()>0) {
					firstLetter.setText(names[0].substring(0, 1));
				}
				if (names.length > 1) {
					if (names[1] != null && names[1].length()>0) {
						secondLetter.setText(names[1].substring(0, 1));
					}
				}
			}
		}

		glSurface = rootView.findViewById(R.id.gl_surface);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekBarPlay);
		try {
			String mFileDuration = NetworkUtils.formatSecondsToTime(durationSeconds);
			// Multiplies before setting the max; for example, 95 s gives 95000 ms.
			maxDurationMs = durationSeconds * 1000;
			seekBar.setMax(maxDurationMs);
			duration.setText(mFileDuration);
			lengthText.setText(mFileDuration);
			currentTimeText.setText("0:00");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress calls from updateProgress also fire this listener with fromUser
				// false, so they are ignored and do not seek the player back.
				if (fromUser) {
					try {
						// That's the progress set by 'user'
						CallPlayerFragment.this.seekBar.setProgress(progress);
						if(player != null) {
							player.seekTo(progress);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		if(savedInstanceState == null || player == null) {
			// a fresh start, or a restored fragment, which has no player yet
			createPlayer();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.e("CallRecorder", "CallPlayer onDestroy");
		// Needs an attached activity here, since getActivity is dereferenced.
		if (ActivityTracker.isInterstitialAllowed(this.getActivity().getApplicationContext())) {
			ActivityTracker.showAd(this.getActivity());
		} else if(!suppressServiceStop) {
			AppRater appRater = AppRater.getInstance();
			appRater.forceShow(this.getActivity());
		}

		if(visualizer != null) {
			visualizer.setEnabled(false);
		}

		if (player != null) {
			player.release();
			player = null;
		}

		progressHandler.removeCallbacks(seekBarUpdater);
		timeHandler.removeCallbacks(positionUpdater);
		isPlayerActive = false;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only pauses; the player and the update loops are kept, so playback can resume from the
		// same spot.
		if (player != null) {
			player.pause();
			updatePlayButtons();
		}
	}

	/**
	 * This method is called once the MediaPlayer is prepared.
	 * It starts playback and the progress updates.
	 *
	 * @param mp The MediaPlayer that is now prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("CallRecorder", "CallPlayer onPrepared about to construct MediaController object");

		// Sets full volume on both channels before playback starts.
		applyVolume();
		// Seeks before start so a rebuilt player resumes where the old one stopped.
		if(resumePosition > 0) {
			player.seekTo(resumePosition);
		}
        // The visualizer is attached only when the setting is on, using the session of
        // player.mediaPlayer.
        if(AppSettings.getInstance().isUseVisualizer()) {
	        linkVisualizer(player.mediaPlayer);
        }
		mp.start();
		updatePlayButtons();
		progressHandler.post(seekBarUpdater);
		timeHandler.post(positionUpdater);
		prepared = true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false leaves info events unhandled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion for it.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Throws for a null player. If creating the Visualizer or setting its capture size throws, the
	 * method returns before any listener is set; in the second case visualizer stays assigned.
	 */
	public void linkVisualizer(MediaPlayer player) {
		if (player == null) {
			throw new NullPointerException("Cannot link to null MediaPlayer");
		}

		// Create the Visualizer object and attach it to our media player.
		int sessionId = player.getAudioSessionId();

		try {
			visualizer = new Visualizer(sessionId);
			// Index 1 of getCaptureSizeRange is the largest supported capture size.
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
			                                  int samplingRate) {
				// Waveform frames are only logged; only FFT frames reach the renderer.
				Log.i("CallRecorder","update view, bytes:" + bytes.length);
			}

			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
			                             int samplingRate) {


					try {
							// the first capture sets up the renderer, later ones feed it data
							if (!visualizerReady) {
								visualizerReady = true;
								glSurface.setVisibility(View.VISIBLE);
								renderer = new VisualizerRenderer(glSurface, getResources().getColor(R.color.player_background), samplingRate, 1, 16);
								renderer.setBarCount(120);
							} else {
								renderer.update(bytes);
							}
					}
					catch (UnsatisfiedLinkError ex) {
						CrashReporter.recordException(ex);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
			}
		};
		if(visualizer != null) {
			// Captures at half the maximum rate, with both waveform and FFT data requested.
			visualizer.setDataCaptureListener(captureListener,
					Visualizer.getMaxCaptureRate() / 2, true, true);
			visualizer.setEnabled(true);
		}
	}


	/**
	 * Slide direction comes from comparing with lastSlideOffset. Moving up past 0.15 applies the
	 * expanded layout once. Moving up below 0.15 fades the visualizer. Moving down below 0.15
	 * restores the compact layout at full alpha.
	 */
	public void onPanelSlide(float slideOffset) {
		if(visualizerLayout == null) {
			return; // might get called before the view is created
		}

		if(slideOffset > lastSlideOffset) {
			if(slideOffset > expandThreshold && !collapsed) {
				collapsed = true;
				setExpandedLayout(true);
			}  else {
				// fade out the visualizer
				if(slideOffset < expandThreshold && !collapsed) {
					// Example: an offset of 0.1 gives an alpha of 0.4, and 0.15 gives 0.1, so the
					// fade never reaches 0 before the layout switch.
					float toAlpha = 1 - slideOffset * 6;
					visualizerLayout.setAlpha(toAlpha);
				}
			}
		} else if(slideOffset < lastSlideOffset) {
			// shrink the panel
			if(slideOffset < collapseThreshold && collapsed) {
				collapsed = false;
				setExpandedLayout(false);
			} if(slideOffset < collapseThreshold && !collapsed) {
				// fade in the visualizer
				visualizerLayout.setAlpha(1.0f);
			}
		}
		// Stored so the next call can tell which way the panel is moving.
		lastSlideOffset = slideOffset;
	}

	/**
	 * Expand/Collapse the sliding player
	 */
	public void setExpandedLayout(boolean expand) {
		// Both branches convert a dp height from CallRecorder to pixels; the expanded height makes
		// the visualizer clickable and the compact one does not.
		if(expand) {
			playControls.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			headerLayout.setVisibility(View.VISIBLE);
			expandButton.setVisibility(View.GONE);
			smallLabelsLayout.setVisibility(View.GONE);
			fakeLabelsLayout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = visualizerLayout.getLayoutParams();
			int visualizerHeight = CallRecorder.fullHeightDp;
			params.height = (int)NetworkUtils.dpToPx(visualizerHeight, getContext());
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			visualizerLayout.setLayoutParams(params);
			visualizerLayout.setAlpha(1.0f);
			visualizerLayout.setClickable(true);

		} else {
			// Skips the collapse when the views have not been bound yet.
			if(playControls != null) {
				playControls.setVisibility(View.GONE);
				expandButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				headerLayout.setVisibility(View.GONE);
				smallLabelsLayout.setVisibility(View.VISIBLE);
				fakeLabelsLayout.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = visualizerLayout.getLayoutParams();
				int visualizerHeight = CallRecorder.panelHeightDp;
				params.height = (int) NetworkUtils.dpToPx(visualizerHeight, getContext());
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				visualizerLayout.setLayoutParams(params);
				visualizerLayout.setAlpha(1.0f);
				visualizerLayout.setClickable(false);
			}
		}
	}

	/**
	 * Create player instance and start playing
	 */
	public void createPlayer() {
		// Releases any old player and visualizer first, so the new visualizer attaches to the new
		// audio session in onPrepared. On failure, a toast is shown and player stays null.
		try {
			applyVolume();
			if (player != null) {
				Log.i("CallRecorder", "CallPlayer onCreate called with aplayer already allocated, destroying old one.");
				player.release();
				player = null;
			}

			if(visualizer != null) {
				visualizer.setEnabled(false);
				visualizer.release();
				visualizer = null;
			}

			Log.i("CallRecorder", "CallPlayer onCreate with data: " + filePath);

			// Playback itself starts in onPrepared, not here.
			player = new AudioPlayerControl(filePath, this);
		} catch (Exception ex) {
			Log.e("CallRecorder", "CallPlayer onCreate failed while creating AudioPlayerControl", ex);
			Toast.makeText(getActivity(), "CallPlayer received error attempting to create AudioPlayerControl: " + ex,
					Toast.LENGTH_LONG).show();
		}
	}

	 private void applyVolume() {
		// Does nothing until a player with a MediaPlayer exists.
		if(player == null || player.mediaPlayer == null)
			return;
		player.mediaPlayer.setVolume(1.0f, 1.0f);
	}

	/**
	 * Does not query the player itself: it shows the currentPosition sampled by positionUpdater,
	 * about 60 times a second, until player becomes null.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (player == null) {
				return;
			}

			updateProgress(currentPosition);

			progressHandler.postDelayed(seekBarUpdater, 16); // every 16 ms
		}
	};

	/**
	 * Samples the position and whole seconds every 16 ms until player is null. For example, 12345
	 * ms gives 12.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (player == null) {
				return;
			}

			currentPosition = player.getCurrentPosition();
			timeHandler.postDelayed(positionUpdater, 16); // every 16 ms
			currentSeconds = currentPosition / 1000;
		}
	};

	/**
	 * Needs a non-null player; both play buttons always get the same icon.
	 */
	public void updatePlayButtons() {
		if (player.isPlaying()) {
			playButton.setBackgroundResource(R.drawable.pause_selector);
			playBigButton.setBackgroundResource(R.drawable.pause_selector);
		} else {
			playButton.setBackgroundResource(R.drawable.play_selector);
			playBigButton.setBackgroundResource(R.drawable.play_selector);
		}
	}


	/**
	 * Uses currentSeconds, not playerPosition, to decide. Example: at 12345 ms, with
	 * currentSeconds 12 and lastShownSeconds 11, the label updates and lastShownSeconds becomes
	 * 12; at 12400 ms only the seek bar moves.
	 */
	public void updateProgress(int playerPosition)
	{
		seekBar.setProgress(playerPosition);

		// Update elapsed time only if the number of seconds has changed,
		// or always when restarting from the beginning
		if(playerPosition == 0) {
			currentTimeText.setText(NetworkUtils.formatMillisToTime(playerPosition));
			lastShownSeconds = 0;
		} else if (currentSeconds != lastShownSeconds) {
			currentTimeText.setText(NetworkUtils.formatMillisToTime(playerPosition));
			lastShownSeconds = currentSeconds;
		}
	}
}
