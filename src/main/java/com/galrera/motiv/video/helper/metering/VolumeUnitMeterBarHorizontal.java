/*
 * Draws a horizontal level meter over LevelMeterBar. The progress drawable is rendered once, at
 * full level, into a one-pixel-tall bitmap that serves as a colour lookup. Each onDraw samples
 * that strip at the peak position to colour a rounded block ending at the peak, then draws a black
 * needle just left of it and a black rounded peak marker. onDraw expects levelBitmap to have been
 * filled by setProgressDrawable whenever max is positive.
 */
package com.galrera.motiv.video.helper.metering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.ui.meter.LevelMeterBar;

import com.galrera.motiv.video.R;

public class VolumeUnitMeterBarHorizontal extends LevelMeterBar {
    public Bitmap levelBitmap;

    public Rect meterRect = new Rect();

    public VolumeUnitMeterBarHorizontal(Context context) {
        super(context);
    }

    public VolumeUnitMeterBarHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeUnitMeterBarHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public synchronized void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
        setBitmap(d);
    }

    /**
     * Only the first drawable is sampled; later calls keep the existing bitmap. Without an
     * intrinsic size the strip falls back to a single pixel, so every level gets that one colour.
     * Level 10000 is the Drawable maximum, so the whole drawable is painted into the strip.
     */
    private void setBitmap(Drawable d) {
        if (levelBitmap == null) {
            levelBitmap = d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                    ? Bitmap.createBitmap(d.getIntrinsicWidth(), 1, Bitmap.Config.ARGB_8888)
                    : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas bmpCanvas = new Canvas(levelBitmap);
            d.setBounds(0, 0, levelBitmap.getWidth(), levelBitmap.getHeight());
            d.setLevel(10000);
            d.draw(bmpCanvas);
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getMax() > 0) {
            // Maps the peak to a column of the strip: with max 100, peak 50 and a 200-pixel strip,
            // the colour is read at x = 50 * 200 / 100 = 100.
            paint.setColor(levelBitmap.getPixel(peakProgress * levelBitmap.getWidth() / getMax(), 0));
            int h = getHeight();
            int w = h / 2;

            // level bar
            int left = peakProgress * getWidth() / getMax() - w;
            meterRect.set(left, 0, left + w, h);
            Path p = new Path();
            RectF rect = new RectF(meterRect);
            float radius = getResources().getDimensionPixelSize(R.dimen.meter_corner_radius);
            p.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // Saving and restoring the canvas keeps the rounded clip from cutting off the needle
            // and the peak marker drawn next.
            canvas.save();
            canvas.clipPath(p);
            canvas.drawRect(meterRect, paint);
            canvas.restore();

            // vu needle
            int sz = w / 4;
            paint.setColor(Color.BLACK);
            meterRect.set(left - sz, 0, left, h);
            canvas.drawRect(meterRect, paint);

            // peak, kept left of the needle; both are compared in pixels
            float px = Math.min((float) getProgress() * (float) getWidth() / (float) getMax(), (float) (left - sz));
            // pr equals the full height, so the arc's bounding box is an h-by-h square ending at
            // px. Paint is still black here, so the marker is black.
            float pr = (float) h / 2 * 2;
            Path path = new Path();
            path.moveTo(px - pr, 0);
            path.arcTo(px - pr, 0, px, pr, -90, 190, false);
            path.lineTo(px, h);
            path.lineTo(px, 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

}
