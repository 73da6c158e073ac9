package com.galrera.motiv.video.waveprogress.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.player.view.PlayerViewImpl;

import calculator.PeakCalculator;

import java.util.Objects;

import compat.ContextColors;
import controller.WaveProgressController;
import model.WaveformData;
import renderer.WaveProgressRenderer;
import resources.Styleables;

import util.MathUtils;
import util.NullChecks;

/**
 * Custom view object for the wave visualization of the video/audio as well as the progress indicator
 * for the video that is controlled from the video player.  Provides number of peak objects based on
 * the size of this view.
 * Supports interacting with the seek bar
 */
public final class WaveProgressView extends View implements WaveProgressRenderer {

  /**
   * Path and rectangles are shared and reset for every bar, so drawing allocates nothing per
   * frame. Each use must finish before the next bar.
   */
  public final Path path = new Path();
  public final RectF topLeftCorner = new RectF();
  public final RectF topRightCorner = new RectF();
  public final RectF bottomLeftCorner = new RectF();
  public final RectF bottomRightCorner = new RectF();
  public final RectF barBounds = new RectF();
  public final TouchState touchState = new TouchState();

  public final Paint unplayedPaint;
  public final Paint playedPaint;

  public double barSpacing;
  public float barHalfWidth;
  public float playheadX;
  public float strokeWidth;
  public final WaveProgressController controller;

  /**
   * Custom view class to display the wave graph and interact with the seek bar
   *
   * @param context context to initialize the view
   * @param attributeSet basic view attributes such as the wave colors
   */
  public WaveProgressView(
      Context context,
      AttributeSet attributeSet
  ) {
    super(context, attributeSet);
    // Used until updateBarSpacing recomputes it as half of one bar step.
    barHalfWidth = 3f;
    controller = new WaveProgressController(this, new PeakCalculator());

    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Styleables.WAVE_PROGRESS_VIEW);
    NullChecks.checkExpressionNotNull(typedArray, "context.obtainStyledAttr…yleable.WaveProgressView)");
    // Read for its side effect of initializing the color helper class.
    Object lock = ContextColors.LOCK;
    int defaultColor = context.getColor(R.color.wave_progress_color);
    int defColor2 = context.getColor(R.color.wave_progress_default_color);
    // Attribute index 1 holds the played color and index 0 the unplayed color. Resource colors
    // apply when an attribute is absent.
    if (typedArray.hasValue(1) != false) {
      defaultColor = typedArray.getColor(1, defaultColor);
    }
    if (typedArray.hasValue(0) != false) {
      defColor2 = typedArray.getColor(0, defColor2);
    }
    int positiveColor2 = defaultColor;
    int negativeColor2 = defColor2;
    // The typed array is recycled after its last read and must not be used afterwards.
    typedArray.recycle();
    // Example: a density of 2 gives a stroke width of 3 px.
    strokeWidth = context
        .getResources()
        .getDisplayMetrics()
        .density * 1.5f;
    unplayedPaint = new Paint();
    unplayedPaint.setColor(negativeColor2);
    unplayedPaint.setStrokeWidth(strokeWidth);
    playedPaint = new Paint();
    playedPaint.setColor(positiveColor2);
    playedPaint.setStrokeWidth(strokeWidth);
    // Makes sure onDraw is called for this view.
    setWillNotDraw(false);
    setBackground(null);
    // The view has no width yet, so this is only a starting value. updateBarSpacing recomputes it.
    barSpacing = computeBarSpacing();
  }

  public void setWaveProgressChangeListener(WaveProgressRenderer.WaveProgressChangeListener waveProgressChangeListener) {
    NullChecks.checkParameterNotNull(waveProgressChangeListener, "waveProgressChangeListener");
    controller.progressChangeListener = waveProgressChangeListener;
  }

  public final int getProgress() {
    return controller.progress;
  }

  public final void setProgress(int progress) {
    int max = controller.max;
    // Progress is ignored while max is 0, which keeps updatePlayhead from dividing by zero. Set
    // max before progress.
    if (max != 0) {
      controller.progress = progress;
      controller.renderer.updatePlayhead(progress, max);
    }
  }

  public final int getMax() {
    return controller.max;
  }

  public final void setMax(int max) {
    controller.max = max;
  }

  /**
   * Draws the bars of every channel of the waveform, starting at the left edge of the view.
   *
   * @param waveformData waveform to draw
   * @param canvas canvas to draw the graph on
   */
  public final void drawWaveform(WaveformData waveformData, Canvas canvas) {
    float strokeWidth = this.strokeWidth;
    // Drawing always begins at the left edge.
    float startX = 0 * strokeWidth;
    double spacing = barSpacing * strokeWidth;
    WaveProgressController controller = this.controller;
    int width = getWidth();
    int height = getHeight();
    NullChecks.checkParameterNotNull(canvas, "canvas");
    NullChecks.checkParameterNotNull(waveformData, "waveformData");
    float viewHeight = height;
    float centerY = viewHeight / 2;
    int channelCount = waveformData.channels.length;
    for (int channel = 0; channel < channelCount; channel++) {
      // startX is always 0 here, so each channel starts at peak index 0. The max() keeps the index
      // from going negative.
      int index = Math.max(0, (int) (startX / spacing));
      float x = (float) (index * spacing);
      // Stops at whichever comes first, the right edge of the view or the last peak. Peaks past
      // the width are never drawn.
      for (; x < width && index < waveformData.getPeakCount(); index++, x = (float) (index * spacing)) {
        // A single channel is drawn as MONO. Otherwise channel 0 is LEFT and channel 1 is RIGHT,
        // and any further channels draw nothing.
        WaveformData.Channel channelType = waveformData.channels.length == 1
            ? WaveformData.Channel.MONO
            : channel == 0 ? WaveformData.Channel.LEFT : WaveformData.Channel.RIGHT;
        // The peak from the controller is scaled by the full view height.
        float peakHeight = controller.normalizedPeak(waveformData.getChannelData(channelType), index) * viewHeight;
        if (waveformData.channels.length == 1) {
          controller.renderer.drawBar(canvas, x, centerY, peakHeight);
        } else if (channel == 0) {
          // In stereo the left channel grows upward from the center.
          controller.renderer.drawTopHalf(canvas, x, centerY, peakHeight);
        } else if (channel == 1) {
          // In stereo the right channel grows downward from the center.
          controller.renderer.drawBottomHalf(canvas, x, centerY, peakHeight);
        }
      }
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    NullChecks.checkParameterNotNull(canvas, "canvas");
    // Nothing is drawn until the controller marks the waveform as ready.
    if (controller.waveformReady) {
      drawWaveform(controller.waveformData, canvas);
    }
  }

  @Override
  @SuppressLint({"ClickableViewAccessibility"})
  public boolean onTouchEvent(MotionEvent event) {
    NullChecks.checkParameterNotNull(event, "event");
    // Returning false while touch is disabled lets the parent receive the gesture.
    if (!controller.touchEnabled) return false;
    TouchState touchState = this.touchState;
    int previous = event.getActionMasked();
    // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE. A down resets the state of the
    // previous gesture.
    if (previous == 0) {
      Objects.requireNonNull(touchState);
      touchState.downX = (int) event.getX();
      touchState.downY = (int) event.getY();
      touchState.dragging = false;
      touchState.ignoreGesture = false;
    } else if (previous == 1) {
      boolean wasDragging = touchState.dragging;
      // Three cases on release. A tap (no drag and not ignored) seeks to the touch point. An
      // ignored gesture returns false without the completion check. A drag releases the parent's
      // intercept lock.
      if (!(!wasDragging && !touchState.ignoreGesture)) {
        if ((wasDragging ^ true)) {
          return false;
        }
        getParent().requestDisallowInterceptTouchEvent(false);
      } else {
        Objects.requireNonNull(controller);
        WaveProgressView.seekToTouch(this, event);
      }
      WaveProgressView.checkCompletion(this);
    } else if (previous == 2) {
      if ((!touchState.dragging) && !touchState.ignoreGesture) {
        // Horizontal travel beyond half the view height turns the gesture into a seek drag and
        // stops the parent from intercepting it. Vertical travel beyond the same distance, checked
        // only when the horizontal test fails, hands the gesture over as ignored.
        if (Math.abs(event.getX() - (float) touchState.downX) > (float) getHeight() / 2) {
          getParent()
              .requestDisallowInterceptTouchEvent(true);
          Objects.requireNonNull(controller);
          touchState.dragging = true;
        } else if (Math.abs(event.getY() - (float) touchState.downY) > (float) getHeight() / 2) {
          touchState.ignoreGesture = true;
        }
      }

      // Before a drag starts, true keeps the events coming while the gesture is undecided. Once it
      // is ignored, false is returned.
      if (!touchState.dragging) return !touchState.ignoreGesture;

      WaveProgressView.seekToTouch(this, event);
    } else {
      return false;
    }

    return true;
  }


  /**
   * Implementation of WaveProgressRenderer to handle the drawing of the top half
   * of the bars when the view is in stereo mode
   *
   * @param canvas object representing the canvas to draw the graph
   * @param x start x location to draw
   * @param centerY start y location to draw
   * @param peakHeight height of the wave at the given x
   */
  @Override
  public void drawTopHalf(Object canvas, float x, float centerY, float peakHeight) {
    NullChecks.checkParameterNotNull(canvas, "canvas");
    // A 2 px minimum half height keeps silent peaks visible as a short bar.
    float minHalfHeight = 2.0F;
    float halfHeight = 1 * peakHeight / 2.0F;
    if (halfHeight < minHalfHeight)
      halfHeight = minHalfHeight;

    // The bar's right edge is one bar step minus barHalfWidth. With strokeWidth 3 and barSpacing
    // 3, updateBarSpacing sets barHalfWidth to 4.5, so a bar at x=0 spans 0 to 4.5 and leaves a
    // 4.5 px gap.
    drawLowerBar((Canvas) canvas, x, (float) (centerY - halfHeight), (float) barSpacing * strokeWidth + x - barHalfWidth, centerY, selectPaint(x));
  }

  /**
   * Implementation of WaveProgressRenderer to handle the update on the playhead time
   *
   * @param progress updated playhead millisecond
   * @param max total max time in ms
   */
  @Override
  public void updatePlayhead(int progress, int max) {
    // Example: progress 30000 of max 60000 on a 1080 px view puts the playhead at x = 540.
    playheadX = (float) progress / max * getWidth();
    invalidate();
  }

  /**
   * Implementation of WaveProgressRenderer to recompute the bar spacing
   */
  @Override
  public void updateBarSpacing() {
    barSpacing = computeBarSpacing();
    barHalfWidth = (float) (barSpacing * strokeWidth / 2);
    invalidate();
  }

  /**
   * Implementation of WaveProgressRenderer to handle the common drawing of the bars
   *
   * @param canvas object representing the canvas to draw the graph
   * @param x start x location to draw
   * @param centerY start y location to draw
   * @param peakHeight height of the wave at the given x
   */
  @Override
  public void drawBar(Object canvas, float x, float centerY, float peakHeight) {
    NullChecks.checkParameterNotNull(canvas, "canvas");
    float minHalfHeight = 2.0F;
    float halfHeight = 1 * peakHeight / 2.0F;
    if (halfHeight < minHalfHeight)
      halfHeight = minHalfHeight;

    Canvas drawCanvas = (Canvas) canvas;
    float right = (float) barSpacing * strokeWidth + x - barHalfWidth;
    Paint paint = selectPaint(x);
    this.drawLowerBar(drawCanvas, x, (float) (centerY - halfHeight), right, centerY, paint);
    // A mono bar is two pieces. drawLowerBar draws the part above centerY with rounded top
    // corners, and drawUpperBar draws the part below it with rounded bottom corners.
    this.drawUpperBar(drawCanvas, x, (float) (centerY + 0), right, (float) (centerY + halfHeight * 1), paint);
  }

  /**
   * Implementation of WaveProgressRenderer to handle the drawing of the bottom half
   * of the bars when the view is in stereo mode
   *
   * @param canvas object representing the canvas to draw the graph
   * @param x start x location to draw
   * @param centerY start y location to draw
   * @param peakHeight height of the wave at the given x
   */
  @Override
  public void drawBottomHalf(Object canvas, float x, float centerY, float peakHeight) {
    NullChecks.checkParameterNotNull(canvas, "canvas");
    float minHalfHeight = 2.0F;
    float halfHeight = 1 * peakHeight / 2.0F;
    if (halfHeight < minHalfHeight)
      halfHeight = minHalfHeight;

    float top = (float) (centerY + 0);
    this.drawUpperBar((Canvas) canvas, x, top, (float) barSpacing * strokeWidth + x - barHalfWidth, top + halfHeight + 0, selectPaint(x));
  }

  /**
   * Draws a bar with rounded bottom corners.
   *
   * @param canvas canvas to draw the graph
   * @param startX left edge of the bar
   * @param startY top edge of the bar
   * @param stopX right edge of the bar
   * @param stopY bottom edge of the bar
   * @param paint paint to draw with
   */

  public void drawUpperBar(Canvas canvas, float startX, float startY, float stopX, float stopY, Paint paint) {
    // The corner size is a fixed 8 px whatever the bar width.
    float cornerSize = 8.0F;
    barBounds.left = startX;
    barBounds.top = startY;
    barBounds.right = stopX;
    barBounds.bottom = stopY;
    bottomRightCorner.set(stopX - cornerSize, stopY - cornerSize, stopX, stopY);
    bottomLeftCorner.set(
        startX,
        barBounds.bottom - cornerSize,
        startX + cornerSize,
        barBounds.bottom
    );
    path.reset();
    path.moveTo(barBounds.left, barBounds.top);
    path.lineTo(barBounds.right, barBounds.top);
    path.lineTo(barBounds.right, barBounds.bottom - cornerSize / 2.0F);
    path.arcTo(bottomRightCorner, 0.0F, 90.0F);
    path.lineTo(barBounds.left + cornerSize / 2.0F, barBounds.bottom);
    path.arcTo(bottomLeftCorner, 90.0F, 90.0F);
    path.lineTo(barBounds.left, barBounds.top);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * Draws a bar with rounded top corners.
   *
   * @param canvas canvas to draw the graph
   * @param startX left edge of the bar
   * @param startY top edge of the bar
   * @param stopX right edge of the bar
   * @param stopY bottom edge of the bar
   * @param paint paint to draw with
   */

  public void drawLowerBar(Canvas canvas, float startX, float startY, float stopX, float stopY, Paint paint) {
    float cornerSize = 8.0F;
    barBounds.left = startX;
    barBounds.top = startY;
    barBounds.right = stopX;
    barBounds.bottom = stopY;
    topRightCorner.set(stopX - cornerSize, startY, stopX, startY + cornerSize);
    topLeftCorner.set(startX, barBounds.top, startX + cornerSize, barBounds.top + cornerSize);
    path.reset();
    path.moveTo(barBounds.left + cornerSize / 2.0F, barBounds.top);
    path.lineTo(barBounds.right - cornerSize / 2.0F, barBounds.top);
    path.arcTo(topRightCorner, -90.0F, 90.0F);
    path.lineTo(barBounds.right, barBounds.bottom);
    path.lineTo(barBounds.left, barBounds.bottom);
    path.lineTo(barBounds.left, barBounds.top + cornerSize / 2.0F);
    path.arcTo(topLeftCorner, 180.0F, 90.0F);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * Handles the scroll forward and backward accessibility actions by moving the progress
   * one increment, and set-progress by moving it to the given value; each announces the new
   * percentage.
   */
  @Override
  public boolean performAccessibilityAction(int action, Bundle arguments) {
    if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
      if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
        controller.updateProgress(getProgress() - getProgressIncrement());
        announceProgress();
        return true;
      } else if (action == android.R.id.accessibilityActionSetProgress && arguments != null) {
        controller.updateProgress((int) arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE));
        announceProgress();
        return true;
      } else {
        return super.performAccessibilityAction(action, arguments);
      }
    } else {
      controller.updateProgress(getProgress() + getProgressIncrement());
      announceProgress();
      return true;
    }
  }


  /**
   * Loads the peaks of the given clip, or an empty waveform when the clip has no duration.
   *
   * @param uriString uri of the clip
   * @param duration duration of the clip
   */

  public final void loadPeaks(String uriString, long duration) {
    NullChecks.checkParameterNotNull(uriString, "uriString");
    int maxPeaks = getMaxPeaks();
    // A zero duration gets an empty waveform instead of a peak calculation. In both cases the peak
    // count depends on the current view size, so this should run after layout.
    if (duration == 0L) {
      controller.createEmptyWaveform(maxPeaks);
    } else {
      controller.peakCalculator.calculate(uriString, duration, maxPeaks);
    }
  }

  /**
   * Gets the progress percentage for the clip to be announced for accessibility
   * @return converted int progress percentage from the current progress
   */

  private int getProgressPercentage() {
    return (int) ((float) getProgress() / (float) getMax() * 100);
  }

  /**
   * Returns the max number of peaks that can fit in the view bounds.
   *
   * @return The maximum number of peaks to be visible.
   */

  public final int getMaxPeaks() {
    int fixedBarSpacing = 3; // bar width plus spacing
    // Example: a 1080 x 200 view with strokeWidth 3 gives 1080 / 9 = 120 peaks. A view not laid
    // out yet has size 0 and yields 0 peaks.
    return (int) (Math.max(getWidth(), getHeight()) / (fixedBarSpacing * strokeWidth));
  }

  private int getProgressIncrement() {
    // Each accessibility step is 5% of max, and at least 1. Max 60000 steps by 3000, while max 10
    // steps by 1.
    return (int) Math.max(1.0F, (float) getMax() / 20.0F);
  }

  /**
   * Lets TalkBack announce the current progress as a percentage between 0 and 100.
   */
  public void announceProgress() {
    // The percentage is clamped to 0 through 100 before it is announced.
    String progressAnnouncement = getProgressPercentage() <= 0 ? "0 " : (getProgressPercentage() >= 100 ? "100 " : (((int) ((float) getProgress() / (float) getMax() * 100.0f)) + " "));
    announceForAccessibility(progressAnnouncement + '%');
  }

  /**
   * Compute evenly spaced peak for this view object.
   *
   * @return double value that returns evenly spaced peak spacing
   */
  public double computeBarSpacing() {
    int denominator = controller.waveformData.getPeakCount();
    // Spacing is in stroke-width units, and drawWaveform multiplies it back by strokeWidth.
    // Example: width 1080, strokeWidth 3 and 120 peaks give 3 units, which is 9 px per bar, and
    // 120 bars fill the 1080 px. With no peaks it falls back to 3 * strokeWidth.
    return denominator != 0 ? (double) getWidth() * (double) 1.0F / (double) strokeWidth / (double) denominator : 3 * strokeWidth;
  }

  /**
   * Compares the playhead position against xOffset to select the played or unplayed paint.
   *
   * @param xOffset x position of the bar to compare the playhead against
   */
  public android.graphics.Paint selectPaint(float xOffset) {
    Paint paint = unplayedPaint;
    // A playhead at exactly 0 leaves every bar unplayed. Otherwise bars whose left edge is at or
    // before the playhead use the played paint.
    if (!(this.playheadX == 0.0F) && this.playheadX >= xOffset)
      paint = playedPaint;

    return paint;
  }

  public final class TouchState {
    public int downX;
    public int downY;
    public boolean dragging;
    public boolean ignoreGesture;
  }

  /**
   * Notifies the player once the progress has reached the end of the clip.
   *
   * @param waveProgressView view whose progress is checked
   */
  public static void checkCompletion(WaveProgressView waveProgressView) {
    WaveProgressController controller = waveProgressView.controller;
    WaveProgressRenderer.WaveProgressChangeListener selectedListener = controller.progressChangeListener;

    if (selectedListener != null) {
      int progress = controller.progress;
      PlayerViewImpl playerView = (PlayerViewImpl) selectedListener;
      // Completion fires only when progress equals the player duration exactly.
      if (progress == playerView.player.getDuration()) {
        playerView.presenter.onPlaybackCompleted();
      }
    }
  }

  @Override
  public int getNumPeaks() {
    return getMaxPeaks();
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Reports an integer range from 0 to max, with the current progress as its value.
    AccessibilityNodeInfo.RangeInfo rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0.0F, getMax(), getProgress());
    if (info != null) info.setRangeInfo(rangeInfo);

    if (info != null) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);

    if (info != null) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);

    if (info != null) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
  }

  public final void setWaveformData(WaveformData waveform) {
    NullChecks.checkParameterNotNull(waveform, "waveform");
    controller.setWaveformData(waveform);
  }

  public static void seekToTouch(WaveProgressView waveProgressRenderer, MotionEvent motionEvent) {
    // Handle touch interactions by converting the touch coordinates to time stamp intervals.
    Objects.requireNonNull(waveProgressRenderer);
    float touchX = motionEvent.getX();
    int roundedX = MathUtils.roundToInt(touchX);
    int viewWidth = waveProgressRenderer.getWidth();

    float floatRange;

    // Touch x is clamped to the view and turned into a fraction. Example: x 270 on a 1080 px view
    // with max 60000 seeks to 15000.
    if (roundedX < 0) {
      floatRange = 0.0F;
    } else {

      if (roundedX > viewWidth) {
        floatRange = 1.0F;
      } else {
        floatRange = (float) roundedX / viewWidth;
      }
    }

    int convertedPeak = MathUtils.roundToInt(floatRange * waveProgressRenderer.controller.max + 0.0f);

    // Progress is set here without moving the playhead. The listener must be a PlayerViewImpl, or
    // the cast throws.
    waveProgressRenderer.controller.progress = convertedPeak;
    if (waveProgressRenderer.controller.progressChangeListener != null) {
      PlayerViewImpl playerView = (PlayerViewImpl) waveProgressRenderer.controller.progressChangeListener;
      playerView.player.seekTo(convertedPeak);
      playerView.refreshProgress();
    }
  }
}
