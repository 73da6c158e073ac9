/*
 * Pairs a LinearDotsView, which draws the labelled dots, with an AccessibilitySlider, which moves
 * in steps. Setters forward the interval count and the labels to the children. When the slider
 * steps, it calls updateProgress, which moves the dot marker and sends the step index to the
 * presenter. The presenter is told to set the compressor or the high-pass filter, chosen by this
 * view's ID. Finally the label of the new step is announced for accessibility.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.galrera.motiv.video.R;

import app.mic.control.MicSetupPresenter;

/**
 * This is the seek bar view that consists of a linear dot view and the slider
 */
public class AccessibilitySeekBar extends FrameLayout implements AccessibilitySlider.SliderListener {
    public SeekBarListener listener;
    public String accessibilityString;
    public LinearDotsView dotsView;
    public AccessibilitySlider slider;
    /**
     * Indexed by the slider's step index, so it needs at least as many entries as the interval
     * count.
     */
    public String[] intervalTexts;

    public AccessibilitySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_slider, this);
        dotsView = findViewById(R.id.linear_dots_view);
        slider = findViewById(R.id.seekBar);
        slider.setListener(this);
    }

    public void setAccessibilityString(String accessibilityString) {
        this.accessibilityString = accessibilityString;
    }

    public void setIntervalText(String[] intervalTexts) {
        this.intervalTexts = intervalTexts;
        dotsView.setIntervalText(intervalTexts);
    }

    /**
     * Both children get the same count, so each slider step lines up with a dot.
     */
    public void setIntervals(int intervals) {
        dotsView.setIntervals(intervals);
        slider.setIntervals(intervals);
    }

    public void setListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        slider.setCustomProgress(progress);
    }

    /**
     * progressValue is the raw slider progress in pixels, which the dots view compares against its
     * positions; position is the step index.
     */
    public final void updateProgress(int progressValue, int position) {

        dotsView.currentProgress = progressValue;
        dotsView.invalidate();

        // The listener must be a MicSetupUI whose presenter is a MicSetupPresenter, or these casts
        // throw. A view with any other ID changes no setting but still updates the dots and the
        // announcement.
        switch (getId()) {
            case R.id.seekbar_compressor_accessibility: {
                ((MicSetupPresenter) ((MicSetupUI) listener).presenter).setCompressor(position);
                break;
            }
            case R.id.seekbar_hpf_accessibility: {
                ((MicSetupPresenter) ((MicSetupUI) listener).presenter).setHpf(position);
                break;
            }
        }

        // The two strings are joined with no separator, so any space between them must be part of
        // accessibilityString.
        String value = accessibilityString + intervalTexts[position];
        this.announceForAccessibility(value);
    }

    public void setTextTypeFace(String typeFace) {
        dotsView.setTextTypeFace(typeFace);
    }

    public interface SeekBarListener {

    }
}
