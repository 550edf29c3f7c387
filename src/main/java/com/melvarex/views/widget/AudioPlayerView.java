/*
 * A custom ViewGroup that inflates an audio player layout, positions its children by hand, and
 * passes user input to a weakly held callback. Callers push state in through the setters: time,
 * duration, pace label, seek progress, the play or pause icon and the loading spinner. Seek bar
 * drags and button taps go out through AudioPlayerViewCallback. onMeasure sizes each child from
 * fixed dp values or a share of the width, and onLayout centres the play button and chains the
 * other controls outward from it. showViewAnimated and hideViewAnimated fade the whole view in and
 * out.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class AudioPlayerView extends ViewGroup {
	
	/**
	 * Fade length in milliseconds, shared by show and hide so both run at the same pace.
	 */
	private static final int ANIMATION_DURATION = 300;
	
	private SeekBar seekBar;
	private ImageView playImageView;
	private ProgressBar progressBar;
	private ImageView forwardImageView;
	private ImageView rewindImageView;
	private ImageView closeImageView;
	private TextView timeTextView;
	private TextView durationTextView;
	private TextView paceTextView;
	
	private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
	
	private View backgroundView;
	
	/**
	 * Held weakly so this view does not keep its owner alive; every listener checks get() for null
	 * and drops the event once the callback is gone.
	 */
	private WeakReference<AudioPlayerViewCallback> audioPlayerViewCallbackWeakReference;
	
	/**
	 * Events this view sends out. The click listener only forwards taps, so the icon and labels
	 * change only when the receiver calls the setters back, for example setPlaying after
	 * onPlayButtonClicked.
	 */
	public interface AudioPlayerViewCallback {
		void onSeekBarTrackingChanged(int value);
		void onSeekBarStoppedTrackingAtProgress(int value);
		void onPaceButtonClicked();
		void onRewindButtonClicked();
		void onPlayButtonClicked();
		void onForwardButtonClicked();
		void onCloseButtonClicked();
	}
	
	public AudioPlayerView(Context context) {
		super(context);
		initView();
	}
	
	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	/**
	 * Inflates into this view itself (attachToRoot true), so findViewById finds the children
	 * directly; all three constructors call it. Every looked-up child must exist in the layout, or
	 * the setOnClickListener calls below throw NullPointerException.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.audio_player_layout, this, true);
		
		backgroundView = findViewById(R.id.background_view);
		
		seekBar = findViewById(R.id.seek_bar);
		// The listener fields are set by field initializers, which run after super() and before
		// the constructor body, so they are already non-null when initView uses them.
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		timeTextView = findViewById(R.id.time_text_view);
		
		paceTextView = findViewById(R.id.pace_text_view);
		paceTextView.setOnClickListener(onClickListener);
		rewindImageView = findViewById(R.id.rewind_image_view);
		rewindImageView.setOnClickListener(onClickListener);
		playImageView = findViewById(R.id.play_image_view);
		playImageView.setOnClickListener(onClickListener);
		progressBar = findViewById(R.id.progress_bar);
		forwardImageView = findViewById(R.id.forward_image_view);
		forwardImageView.setOnClickListener(onClickListener);
		closeImageView = findViewById(R.id.close_image_view);
		closeImageView.setOnClickListener(onClickListener);
		durationTextView = findViewById(R.id.duration_text_view);
		
		accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
		
		// Starts as an empty reference rather than null, so the listeners can call get() safely
		// before any callback is set.
		audioPlayerViewCallbackWeakReference = new WeakReference<>(null);
	}
	
	public void setAudioPlayerViewCallback(AudioPlayerViewCallback audioPlayerViewCallback) {
		audioPlayerViewCallbackWeakReference = new WeakReference<>(audioPlayerViewCallback);
	}
	
	public void setTime(String time) {
		timeTextView.setText(time);
	}
	
	/**
	 * The pace setters only change the label; which pace is active is kept by the caller.
	 */
	public void setPaceNormal() {
		paceTextView.setText(R.string.audio_pace_normal);
	}
	
	public void setPaceMedium() {
		paceTextView.setText(R.string.audio_pace_medium);
	}
	
	public void setPaceFast() {
		paceTextView.setText(R.string.audio_pace_fast);
	}
	
	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}
	
	public void setPlaying() {
		playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
	}
	
	public void setPaused() {
		playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_play));
	}
	
	/**
	 * The spinner and the play button share the centre slot, so exactly one of them is shown at a
	 * time.
	 */
	public void setProgressVisible(boolean isVisible) {
		if (isVisible) {
			progressBar.setVisibility(VISIBLE);
			playImageView.setVisibility(GONE);
		} else {
			progressBar.setVisibility(GONE);
			playImageView.setVisibility(VISIBLE);
		}
	}
	
	public void setDuration(String duration) {
		durationTextView.setText(duration);
	}
	
	/**
	 * Restores the idle look: both time labels get the empty-time string, progress goes to 0, the
	 * pace label to normal and the icon to play. Spinner and view visibility are left as they are.
	 */
	public void resetPlayerView() {
		setTime(getContext().getString(R.string.empty_time));
		setDuration(getContext().getString(R.string.empty_time));
		seekBar.setProgress(0);
		paceTextView.setText(R.string.audio_pace_normal);
		setPaused();
	}
	
	/**
	 * Alpha is forced to 0 and the view made visible only when the animation starts. A view that
	 * was GONE therefore fades in from transparent instead of appearing at once. The animator takes
	 * its start value when alpha() is called, so a hidden view is made transparent before that.
	 */
	public void showViewAnimated() {
		if (getVisibility() != VISIBLE) {
			setAlpha(0.0f);
		}
		animate()
				.setDuration(ANIMATION_DURATION)
				.alpha(1.0f)
				.setInterpolator(accelerateDecelerateInterpolator)
				.withStartAction(() -> {
					setAlpha(0.0f);
					setVisibility(VISIBLE);
				});
	}
	
	/**
	 * Fades to transparent, then sets GONE at the end so the hidden view drops out of layout and
	 * touch; alpha stays 0 until showViewAnimated runs again.
	 */
	public void hideViewAnimated() {
		animate()
				.setDuration(ANIMATION_DURATION)
				.alpha(0.0f)
				.setInterpolator(accelerateDecelerateInterpolator)
				.withEndAction(() -> setVisibility(GONE));
	}
	
	/**
	 * Only user drags are reported while tracking. Progress pushed through setProgress arrives
	 * with fromUser false and is ignored, so playback updates are not echoed back to the callback.
	 */
	private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (audioPlayerViewCallbackWeakReference.get() == null) {
				return;
			}
			if (fromUser) {
				audioPlayerViewCallbackWeakReference.get().onSeekBarTrackingChanged(progress);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Reports the final position once the finger lifts, read from the seek bar itself.
			if (audioPlayerViewCallbackWeakReference.get() != null) {
				audioPlayerViewCallbackWeakReference.get().onSeekBarStoppedTrackingAtProgress(seekBar.getProgress());
			}
		}
	};
	
	/**
	 * One listener serves all five controls and picks the callback method by view id; clicks from
	 * any other id are ignored.
	 */
	private final View.OnClickListener onClickListener = view -> {
		if (audioPlayerViewCallbackWeakReference.get() == null) {
			return;
		}
		if (view.getId() == R.id.pace_text_view) {
			audioPlayerViewCallbackWeakReference.get().onPaceButtonClicked();
		} else if (view.getId() == R.id.rewind_image_view) {
			audioPlayerViewCallbackWeakReference.get().onRewindButtonClicked();
		} else if (view.getId() == R.id.play_image_view) {
			audioPlayerViewCallbackWeakReference.get().onPlayButtonClicked();
		} else if (view.getId() == R.id.forward_image_view) {
			audioPlayerViewCallbackWeakReference.get().onForwardButtonClicked();
		} else if (view.getId() == R.id.close_image_view) {
			audioPlayerViewCallbackWeakReference.get().onCloseButtonClicked();
		}
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the sizes are taken from the specs. The mode is ignored, so an AT_MOST or
		// UNSPECIFIED size is still treated as exact.
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// The background is 3dp shorter than the view. This matches the 3dp top offset onLayout
		// uses on phones, so there the background ends at the bottom edge.
		backgroundView.measure(
				MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewHeight - Utils.convertDpToPx(getContext(), 3), MeasureSpec.EXACTLY));
		
		// The seek bar takes nine tenths of the width, e.g. 1080px gives 972px; its height is left
		// to the widget itself.
		seekBar.measure(
				MeasureSpec.makeMeasureSpec(viewWidth * 9 / 10, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// Play, rewind and forward share this 45dp square; the spinner and close button use a
		// smaller 35dp square.
		int imageViewSize = Utils.convertDpToPx(getContext(), 45);

		// The text views are measured unconstrained, so their labels get their natural size and
		// are not wrapped.
		timeTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		paceTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		rewindImageView.measure(
				MeasureSpec.makeMeasureSpec(imageViewSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageViewSize, MeasureSpec.EXACTLY));
		playImageView.measure(
				MeasureSpec.makeMeasureSpec(imageViewSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageViewSize, MeasureSpec.EXACTLY));
		progressBar.measure(
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));
		forwardImageView.measure(
				MeasureSpec.makeMeasureSpec(imageViewSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageViewSize, MeasureSpec.EXACTLY));
		closeImageView.measure(
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));
		durationTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int viewWidth = r - l;
		int viewHeight = b - t;
		
		// Centred horizontally at the top: a 1080px view with a 972px seek bar gives left (1080 -
		// 972) / 2 = 54.
		int seekBarL = (viewWidth - seekBar.getMeasuredWidth()) / 2;
		int seekBarR = seekBarL + seekBar.getMeasuredWidth();
		int seekBarT = 0;
		int seekBarB = seekBarT + seekBar.getMeasuredHeight();
		seekBar.layout(seekBarL, seekBarT, seekBarR, seekBarB);
		
		// On tablets the background is pushed 5dp down instead of 3dp.
		int backgroundViewTopDistance = Utils.convertDpToPx(getContext(), 3);
		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			backgroundViewTopDistance = Utils.convertDpToPx(getContext(), 5);
		}
		
		int backgroundViewL = 0;
		int backgroundViewR = backgroundViewL + backgroundView.getMeasuredWidth();
		int backgroundViewT = backgroundViewTopDistance;
		int backgroundViewB = backgroundViewT + backgroundView.getMeasuredHeight();
		backgroundView.layout(backgroundViewL, backgroundViewT, backgroundViewR, backgroundViewB);
		
		// The time label is pinned 5dp from the left and 10dp from the top; the duration label
		// mirrors it on the right.
		int timeL = Utils.convertDpToPx(getContext(), 5);
		int timeT = Utils.convertDpToPx(getContext(), 10);
		int timeR = timeL + timeTextView.getMeasuredWidth();
		int timeB = timeT + timeTextView.getMeasuredHeight();
		timeTextView.layout(timeL, timeT, timeR, timeB);
		
		// Controls are centred vertically in the area below a 5dp strip. At 1px per dp, a 100px
		// view gives controlsHeight 95, so the 45px play button gets top (95 - 45) / 2 + 5 = 30.
		int controlsTop = Utils.convertDpToPx(getContext(), 5);
		int controlsHeight = viewHeight - controlsTop;
		
		int playImageViewL = (viewWidth - playImageView.getMeasuredWidth()) / 2;
		int playImageViewT = (controlsHeight - playImageView.getMeasuredHeight()) / 2 + controlsTop;
		int playImageViewR = playImageViewL + playImageView.getMeasuredWidth();
		int playImageViewB = playImageViewT + playImageView.getMeasuredHeight();
		playImageView.layout(playImageViewL, playImageViewT, playImageViewR, playImageViewB);
		
                // The spinner is laid out only while it is visible; while hidden it keeps its last
                // bounds.
                if (progressBar.getVisibility() == VISIBLE) {
                    int progressBarL = (viewWidth - progressBar.getMeasuredWidth()) / 2;
                    int progressBarT = (controlsHeight - progressBar.getMeasuredHeight()) / 2 + controlsTop;
                    int progressBarR = progressBarL + progressBar.getMeasuredWidth();
                    int progressBarB = progressBarT + progressBar.getMeasuredHeight();
                    progressBar.layout(progressBarL, progressBarT, progressBarR, progressBarB);
                }
		
		// Rewind and then pace chain leftward from the play button's left edge, read back with
		// getLeft. The play button must be laid out first, so this order has to stay.
		int rewindImageViewR = playImageView.getLeft() - Utils.convertDpToPx(getContext(), 15);
		int rewindImageViewL = rewindImageViewR - rewindImageView.getMeasuredWidth();
		int rewindImageViewT = (controlsHeight - rewindImageView.getMeasuredHeight()) / 2 + controlsTop;
		int rewindImageViewB = rewindImageViewT + rewindImageView.getMeasuredHeight();
		rewindImageView.layout(rewindImageViewL, rewindImageViewT, rewindImageViewR, rewindImageViewB);
		
		int paceViewR = rewindImageView.getLeft() - Utils.convertDpToPx(getContext(), 20);
		int paceViewL = paceViewR - paceTextView.getMeasuredWidth();
		int paceViewT = (controlsHeight - paceTextView.getMeasuredHeight()) / 2 + controlsTop;
		int paceViewB = paceViewT + paceTextView.getMeasuredHeight();
		paceTextView.layout(paceViewL, paceViewT, paceViewR, paceViewB);
		
		// Forward and close chain rightward from the play button in the same way, 15dp and then
		// 20dp apart, mirroring the left side.
		int forwardImageViewL = playImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
		int forwardImageViewT = (controlsHeight - forwardImageView.getMeasuredHeight()) / 2 + controlsTop;
		int forwardImageViewR = forwardImageViewL + forwardImageView.getMeasuredWidth();
		int forwardImageViewB = forwardImageViewT + forwardImageView.getMeasuredHeight();
		forwardImageView.layout(forwardImageViewL, forwardImageViewT, forwardImageViewR, forwardImageViewB);
		
		int closeImageViewL = forwardImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
		int closeImageViewT = (controlsHeight - closeImageView.getMeasuredHeight()) / 2 + controlsTop;
		int closeImageViewR = closeImageViewL + closeImageView.getMeasuredWidth();
		int closeImageViewB = closeImageViewT + closeImageView.getMeasuredHeight();
		closeImageView.layout(closeImageViewL, closeImageViewT, closeImageViewR, closeImageViewB);
		
		// Right-aligned 5dp from the view's right edge.
		int durationR = viewWidth - Utils.convertDpToPx(getContext(), 5);
		int durationL = durationR - durationTextView.getMeasuredWidth();
		int durationT = Utils.convertDpToPx(getContext(), 10);
		int durationB = durationT + durationTextView.getMeasuredHeight();
		durationTextView.layout(durationL, durationT, durationR, durationB);
	}
}
