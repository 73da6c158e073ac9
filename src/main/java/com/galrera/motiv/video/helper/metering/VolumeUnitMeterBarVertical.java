/*
 * Draws a vertical level meter over LevelMeterBar: a block in the level colour whose top sits at
 * the peak height measured up from the bottom, plus a dark needle line just below that block.
 * Nothing extra is drawn when max is 0 or less.
 */
package com.galrera.motiv.video.helper.metering;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import app.ui.meter.LevelMeterBar;

import com.galrera.motiv.video.R;

public class VolumeUnitMeterBarVertical extends LevelMeterBar {

    public VolumeUnitMeterBarVertical(Context context) {
        super(context);
    }

    public VolumeUnitMeterBarVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeUnitMeterBarVertical(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getMax() > 0) {
            paint.setColor(getLevelColor());

            // progress bar
            int bottom = getHeight();
            int height = getWidth() / 2;
            // With height 300, max 100, peak 40 and width 20, vuProgress is 120, so the block is
            // 10 tall and spans y 180 to 190.
            int vuProgress = peakProgress * getHeight() / getMax();
            bounds.set(0, bottom - vuProgress, getWidth(), bottom - vuProgress + height);
            canvas.drawRect(bounds, paint);

            // vu needle
            paint.setColor(ContextCompat.getColor(context, R.color.color_meter_black_background));
            paint.setStrokeWidth(height / 4);
            // With block height 10 the stroke is 10 / 4 = 2, and the line is centred at y = 180 +
            // 10 + 2 = 192.
            canvas.drawLine(0, bottom - vuProgress + height + height / 4, getWidth(),
                    bottom - vuProgress + height + height / 4, paint);
        }
    }

}
