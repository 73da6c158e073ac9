/*
 * Acts as its own change listener and forwards progress to one ProgressListener, thinning out drag
 * updates. setSeekBarChangeListener must be called to hook it up. After that, a touch start
 * records the baseline, drags report only when they pass the throttle, and a touch end always
 * reports the final value.
 */
package com.galrera.motiv.video.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class CustomizedSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    public int lastProgress;
    public long lastUpdateTime;
    public ProgressListener listener;

    public CustomizedSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Calls the listener without a check, so one must be set through setSeekBarChangeListener
     * first.
     */
    public final void dispatchProgress(SeekBar seekBar, int progress) {
        this.listener.onProgress(seekBar, progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            long now = System.currentTimeMillis();
            // Report user changes at most every 333 ms and only for jumps above 10, but always at both ends
            if(now > this.lastUpdateTime + 333L && Math.abs(progress - this.lastProgress) > 10 || (progress == 0 || progress == 100)) {
                // Only a reported change moves the baseline, so small steps add up: from 40, a
                // move to 46 is skipped, and a later move to 52 more than 333 ms after the
                // baseline is reported.
                this.lastUpdateTime = now;
                this.lastProgress = progress;
                this.dispatchProgress(seekBar, progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.lastUpdateTime = System.currentTimeMillis();
        this.lastProgress = seekBar == null ? 0 : seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports the final value even when the throttle dropped the last drag step.
        this.dispatchProgress(seekBar, (seekBar == null ? 0 : seekBar.getProgress()));
    }

    public final void setSeekBarChangeListener(ProgressListener progressListener) {
        this.listener = progressListener;
        super.setOnSeekBarChangeListener(this);
    }

    public interface ProgressListener {
        void onProgress(SeekBar seekBar, int progress);
    }

}
