/*
 * A seek bar that moves in fixed steps through accessibility scroll actions and taps. Its range is
 * the shorter side of the screen in pixels. Each step sets the bar's progress and calls back into
 * the owning AccessibilitySeekBar with the raw progress and the step index. Taps walk toward one
 * end and then reverse. setIntervals must run before stepping for the step size to match the dots.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.widget.AppCompatSeekBar;

public class AccessibilitySlider extends AppCompatSeekBar implements View.OnClickListener {

    public final int maxProgress;
    /**
     * Starts equal to maxProgress, one step spanning the whole range, until setIntervals divides
     * the range.
     */
    public int stepSize;
    public int progress = 0;
    public final int screenSize;
    /**
     * The current tap direction; onClick flips it at either end.
     */
    public boolean movingForward = false;
    /**
     * Must be an AccessibilitySeekBar, since the stepping and progress methods cast it to one.
     */
    public SliderListener sliderListener;

    public AccessibilitySlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        maxProgress = screenSize;
        stepSize = maxProgress;
        setMax(maxProgress);
        setOnClickListener(this);
    }

    public void setCustomProgress(int progress) {
        // The argument is a step index, stored as index × stepSize. Example: stepSize 270 and
        // index 2 give progress 540.
        this.progress = progress * stepSize;
        setProgress(this.progress);
        LinearDotsView dotsView = ((AccessibilitySeekBar) sliderListener).dotsView;
        dotsView.currentProgress = this.progress;
        dotsView.invalidate();
    }

    /**
     * Integer division turns the progress back into a step index, e.g. 540 / 270 = 2.
     */
    private int getPositionForMic() {
        return progress / stepSize;
    }

    // region - Accessibility control and click listener

    public final void stepForward() {
        // The last step can end short of maxProgress when stepSize does not divide it.
        if (progress + stepSize > maxProgress) return;

        progress += stepSize;
        int value = progress;

        setProgress(Math.abs(value));
        ((AccessibilitySeekBar) sliderListener).updateProgress(value, getPositionForMic());
    }

    public final void stepBackward() {
        // A first step is never below 0, so backward steps stop at 0.
        if (progress == 0) return;

        progress -= stepSize;
        int value = progress;

        setProgress(Math.abs(value));
        ((AccessibilitySeekBar) sliderListener).updateProgress(value, getPositionForMic());
    }

    @Override
    public final boolean performAccessibilityAction(int action, Bundle arguments) {
        switch (action) {
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
                stepForward();
                return true;
            }
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
                stepBackward();
                return true;
            }
            default:
                return super.performAccessibilityAction(action, arguments);
        }
    }

    @Override
    public final void onClick(View v) {
        // At 0 a tap moves forward, and where the next step would pass maxProgress a tap moves
        // back; in between, taps keep the current direction. With stepSize 270 and maxProgress
        // 1080, taps go 270, 540, 810, 1080, then 810, 540, 270, 0, then forward again.
        if (progress == 0) {
            movingForward = true;
            stepForward();
        } else if (progress + stepSize > maxProgress) {
            movingForward = false;
            stepBackward();
        } else {
            if (movingForward) {
                stepForward();
            } else {
                stepBackward();
            }
        }
    }
    // endregion

    public void setIntervals(int intervals) {
        // intervals counts dots including both ends, so the range has intervals − 1 gaps. Integer
        // division can leave a remainder: 1000 px with 7 intervals gives 166, so the last step
        // reaches 996. One interval divides by zero and throws ArithmeticException.
        stepSize = screenSize / (intervals - 1);
    }

    public void setListener(SliderListener sliderListener) {
        this.sliderListener = sliderListener;
    }

    public interface SliderListener {
    }
}
