/*
 * Custom LinearLayout that inflates the playerview layout and drives a VideoView with play and
 * pause, a seek bar, elapsed and remaining time labels, and fading controls. initView must run
 * first because it looks up every child view; setPath then loads the video and attaches prepared
 * and completion listener objects built with this view. Taps on play and back, and a seek released
 * at the very end, are reported to the ViewListener, which decides when play or pause is called.
 * While the video plays, progressUpdater re-posts itself to move the seek bar and labels, and
 * position keeps the saved offset that onVideoPrepared seeks to.
 */
package com.galrera.motiv.video.player.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.media.view.VideoCompletionListener;
import app.media.view.VideoPlayerView;
import app.media.view.VideoPreparedListener;

import com.galrera.motiv.video.R;

import java.util.Locale;

public class PlayerViewImpl extends LinearLayout implements VideoPlayerView,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Set by setPath and written into the progress text on each play and pause.
	 */
	public String path;

	public VideoPlayerView.ViewListener listener;
	public Context context;
	public FrameLayout frameLayout;
	public VideoView videoView;
	public ImageButton backButton, infoButton, shareButton, deleteButton;
	public ImageView playButton;
	public SeekBar seekBar;
	public RelativeLayout controlsLayout;
	public TextView timeElapsedView, timeRemainingView, progressTextView;

	/**
	 * Milliseconds, read in onVideoPrepared; it is also the seek bar maximum, so seek bar progress
	 * maps one to one onto milliseconds.
	 */
	public int duration;
	/**
	 * Saved playback offset in milliseconds; savePosition fills it and resetPlayback sets it back
	 * to 0.
	 */
	public int position = 0;

	/**
	 * Runs on the seek bar's handler every 16 ms. Progress is set once more even when playback has
	 * stopped, so the bar shows the final spot, but the loop ends at the first run that finds the
	 * video not playing.
	 */
	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			seekBar.setProgress(getSafePosition(videoView));
			if (videoView.isPlaying()) {
				updateTimeLabels();
				seekBar.postDelayed(progressUpdater, 16);
			}
		}
	};

	public PlayerViewImpl(Context context) {
		super(context);
		this.context = context;
	}

	public PlayerViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	/**
	 * Falls back to 0 when getCurrentPosition throws IllegalStateException, so the progress, label
	 * and reset paths do not crash on a player in the wrong state.
	 */
	public final int getSafePosition(VideoView videoView) {
		int position = 0;
		try {
			position = videoView.getCurrentPosition();
		} catch (IllegalStateException e) {
			position = 0;
		}
		return position;
	}

	/**
	 * The format string receives hours, minutes and seconds in that order; hours wrap at 24.
	 * Example: 3,725,000 ms gives 5 seconds (3725 % 60), 2 minutes (62 % 60) and 1 hour.
	 */
	public final String formatTime(int milliseconds, String format) {
		int seconds = (milliseconds / 1000) % 60;
		int minutes = (milliseconds / (60 * 1000)) % 60;
		int hours = (milliseconds / (60 * 1000 * 60)) % 24;
		return String.format(Locale.ENGLISH, format, hours, minutes,
				seconds);
	}

	@Override
	public void pause() {
		// The format resource receives the word "paused" followed by the path.
		progressTextView.setText(String.format(context.getResources().getString(R.string.invisible_video_player_properties_format), "paused", path));
		playButton.setBackgroundResource(R.drawable.ic_player_play);
		videoView.pause();
	}

	@Override
	public void addVolumeView(View volumeView) {
		// getDimension already yields pixels; the cast drops the fraction.
		int width = (int) this.getResources().getDimension(R.dimen.view_volume_width);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		frameLayout.addView(volumeView, params);
	}

	@Override
	public void setLandscape(boolean isLandscape) {
		setPlayerControlLayoutParams(isLandscape);
	}

	@Override
	public void initView() {
		// Inflated without attaching, then added, so the layout's root becomes a child of this
		// LinearLayout.
		addView(LayoutInflater.from(context).inflate(R.layout.playerview, this, false));

		frameLayout = findViewById(R.id.framelayout);
		videoView = findViewById(R.id.videoView);
		backButton = findViewById(R.id.back);
		seekBar = findViewById(R.id.playerSeekbar);
		playButton = findViewById(R.id.play);

		shareButton = findViewById(R.id.share);
		infoButton = findViewById(R.id.info);
		deleteButton = findViewById(R.id.delete);

		controlsLayout = findViewById(R.id.player_controls_layout);
		timeRemainingView = findViewById(R.id.timeRemaining);
		timeElapsedView = findViewById(R.id.timeElapsed);
		progressTextView = findViewById(R.id.invisible_video_progress);

		// Share, info and delete also get this listener, but onClick acts only on the play and
		// back ids.
		deleteButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void refreshLayout() {
		// Only the landscape case is applied here; in portrait the controls keep whatever layout
		// params they already have.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setPlayerControlLayoutParams(true);
		}
	}

	@Override
	public void onVideoPrepared() {
		duration = videoView.getDuration();
		// Restores the saved offset once the video is ready, e.g. after a pause and resume cycle.
		videoView.seekTo(position);
		updateTimeLabels();
		seekBar.setMax(duration);
		seekBar.postDelayed(progressUpdater, 16);
	}

	@Override
	public void play() {
		progressTextView.setText(String.format(context.getResources().getString(R.string.invisible_video_player_properties_format), "playing", path));
		playButton.setBackgroundResource(R.drawable.ic_player_pause);
		videoView.start();
		// Toggling here fades the controls out if they are showing, and fades them in if they are
		// hidden.
		toggleControls();
		seekBar.postDelayed(progressUpdater, 16);
	}

	@Override
	public void savePosition() {
		position = getSafePosition(videoView);
		if (videoView.isPlaying()) {
			// Sends the same event as a play-button tap and leaves it to the listener to change
			// playback.
			listener.onPlayClicked();
		}
	}

	@Override
	public void resetPlayback() {
		// stopPlayback is called only while the video is playing; the seek, the position reset and
		// the label refresh run in every case, so the next prepare starts from zero.
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		playButton.setBackgroundResource(R.drawable.ic_player_play);
		videoView.seekTo(0);
		position = 0;
		updateTimeLabels();
		seekBar.setProgress(getSafePosition(videoView));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.play:
				listener.onPlayClicked();
				break;
			case R.id.back:
				listener.onBackClicked();
				break;
			default:
				break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; the programmatic setProgress from progressUpdater would otherwise
		// seek the video back onto itself.
		if (fromUser) {
			videoView.seekTo(progress);
			updateTimeLabels();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Completion counts only when the thumb is released exactly at the duration, e.g. progress
		// 60000 on a 60000 ms video.
		if (seekBar.getProgress() == videoView.getDuration()) {
			listener.onPlaybackCompleted();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			toggleControls();
		}
		// Returning false for ACTION_DOWN means the rest of that gesture is not delivered to this
		// view, so each tap toggles once.
		return false;
	}

	@Override
	public void showControls() {
		// Brings back controls that a tap or playback hid, so play can be pressed again.
		if (backButton.getVisibility() == View.GONE) {
			toggleControls();
		}
	}

	@Override
	public void release() {
		// Stopped whether playing or paused, so that the media player is always released.
		videoView.stopPlayback();
	}

	@Override
	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.setOnPreparedListener(new VideoPreparedListener(this));
		videoView.setOnCompletionListener(new VideoCompletionListener(this));
	}

	private void setPlayerControlLayoutParams(boolean isLandscape) {
		float sideMargins;
		float bottomMargins;

		if (isLandscape) {
			sideMargins = context.getResources().getDimension(R.dimen.file_options_margin_start_end_landscape);
			bottomMargins = context.getResources().getDimension(R.dimen.file_options_bottom_margin_bottom_landscape);
		} else {
			sideMargins = context.getResources().getDimension(R.dimen.file_options_margin_start_end_portrait);
			bottomMargins = context.getResources().getDimension(R.dimen.file_options_bottom_margin_bottom_portrait);
		}

		int pixelsSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, sideMargins, context.getResources().getDisplayMetrics());
		int pixelsBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bottomMargins, context.getResources().getDisplayMetrics());

		// Fresh params replace the old ones: full width, pinned to the bottom, equal side margins,
		// no top margin.
		FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		playerParams.gravity = Gravity.BOTTOM;
		playerParams.setMargins(pixelsSide, 0, pixelsSide, pixelsBottom);
		controlsLayout.setLayoutParams(playerParams);
	}

	public final void toggleControls() {
		// The back button's visibility stands for all three views. Because fadeOut sets GONE only
		// when its 1 s animation ends, a second toggle during a fade-out fades out again instead
		// of showing the controls.
		if (backButton.getVisibility() == View.GONE) {
			fadeIn(controlsLayout);
			fadeIn(playButton);
			fadeIn(backButton);

		} else {
			fadeOut(controlsLayout);
			fadeOut(playButton);
			fadeOut(backButton);
		}
	}

	public final void fadeIn(final View view) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		anim.setDuration(1000);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// Made visible when the animation starts, so the rise from 0 to full alpha can be
				// seen.
				view.setVisibility(View.VISIBLE);
			}
		});

		anim.start();
	}

	public final void fadeOut(final View view) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
		anim.setDuration(1000);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Hidden only after the alpha reaches 0, so the view stays on screen while it
				// fades.
				view.setVisibility(View.GONE);
			}
		});

		anim.start();
	}


	public final void updateTimeLabels() {
		int elapsedTime = getSafePosition(videoView);
		// Example: duration 90000 and elapsed 30000 leave 60000 ms, which formats as 0 hours, 1
		// minute and 0 seconds.
		int remainingTime = duration - elapsedTime;

		String durationFormat = context.getResources().getString(
				R.string.txt_playback_duration_format);
		String remainingDurationFormat = context.getResources().getString(
				R.string.txt_playback_remaining_duration_format);

		String elapsedTimeString = formatTime(elapsedTime, durationFormat);
		String remainingTimeString = formatTime(remainingTime, remainingDurationFormat);

		timeElapsedView.setText(elapsedTimeString);
		timeRemainingView.setText(remainingTimeString);
	}
}
