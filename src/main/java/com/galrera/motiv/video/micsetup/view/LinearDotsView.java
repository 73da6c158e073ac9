/*
 * Draws a row of evenly spaced dots with an uppercase label under each one, leaving out the dot
 * whose position equals currentProgress. Dot positions are derived from the view width and the
 * interval count, and are rebuilt in setIntervals and on every size change. The selected index in
 * thumbPosition is saved and restored with the view state. Colors come from resources and are
 * reloaded by setTheme.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.galrera.motiv.video.R;

import java.util.ArrayList;

public class LinearDotsView extends View {
    /**
     * onDraw reads one label per interval, so the array needs at least intervalCount entries.
     */
    public String[] intervalTexts;
    public int intervalCount;
    public int intervalDistance;
    /**
     * Starts as the shorter screen side and is replaced by the real width in onSizeChanged.
     */
    public int viewWidth;
    public int dotRadius;
    public float centerY;
    public Paint dotPaint;
    public Paint backgroundPaint;
    public Paint textPaint;
    /**
     * Measured in the same pixel units as the positions. The slider and the seek bar assign it
     * directly before calling invalidate.
     */
    public int currentProgress;
    public ArrayList<Float> dotPositions;
    /**
     * Holds the same i × intervalDistance values as dotPositions, but is built only in
     * setIntervals, so after a resize it keeps the spacing from that call.
     */
    public ArrayList<Float> intervalPositions;
    public int thumbPosition;

    public LinearDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 3 dp converted to pixels and truncated.
        dotRadius = (int) (3 * density);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        viewWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        dotPaint = new Paint();
        dotPaint.setStrokeWidth(density);
        dotPaint.setColor(context.getColor(R.color.accessibility_seekbar_dot_color));
        backgroundPaint = new Paint();
        backgroundPaint.setStrokeWidth(density);
        backgroundPaint.setColor(context.getColor(R.color.micsetup_stereo_mode_background));
        textPaint = new Paint();
        textPaint.setColor(context.getColor(R.color.accessibility_seekbar_text_color));
        textPaint.setStrokeWidth(density);
        int textSize = (int)context.getResources().getDimension(R.dimen.txt_time_balance);
        textPaint.setTextSize(textSize);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only the Bundle built by onSaveInstanceState carries thumbPosition; any other state is
        // passed to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            thumbPosition = bundle.getInt("thumbCurrentPosition");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("thumbCurrentPosition", thumbPosition);
        return bundle;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Before setIntervals, intervalCount is 0, so the divisor is −1 and the position list
        // stays empty.
        viewWidth = w;
        updatePositions();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The integer height is halved before conversion, so an odd height rounds down.
        centerY = canvas.getHeight() / 2;

        // Draw the dots, skipping the one at the current progress
        for (int i = 0; i < intervalCount; i++) {
            // The Float is unboxed and compared as a float with the int, so currentProgress 540
            // hides only the dot at 540.0. The loops skip when intervalCount is 0, so the lists
            // are not read before setIntervals.
            if (intervalPositions.get(i) != currentProgress) {
                canvas.drawCircle(dotPositions.get(i), centerY, dotRadius, dotPaint);
            }
        }

        // Draw the interval labels
        for (int i = 0; i < intervalCount; i++) {

            String text = intervalTexts[i].toUpperCase();

            float measureTextWidth = measureTextWidth(text);
            float positionX;

            if (i == intervalCount -1) { // Last label ends at its dot
                positionX = dotPositions.get(i) - measureTextWidth;
            } else if (i == 0){ // First label starts at the left edge of its dot
                positionX = dotPositions.get(i) - dotRadius;
            } else { // Other labels are centred on their dot
                positionX = dotPositions.get(i) - measureTextWidth / 2;
            }

            // The text baseline sits on the bottom edge of the canvas.
            canvas.drawText(text, positionX, canvas.getHeight(), textPaint);

        }
    }

    public void setIntervals(int intervals) {
        // Counts of 0 or 1 are ignored; with 1 the gap division would divide by zero.
        if (intervals > 1) {
            this.intervalCount = intervals;
            updatePositions();

            // Recomputed with the same result updatePositions has just produced.
            intervalDistance = getIntervalDistance();

            intervalPositions = new ArrayList<>(intervalCount);

            for (int i = 0; i < intervalCount; i++) {
                float intervalPosition = i * intervalDistance;
                intervalPositions.add(intervalPosition);
            }

            // Resets the stored index but not currentProgress, so the hidden dot stays where it
            // was until progress changes.
            this.thumbPosition = 0;
            invalidate();
        }
    }

    public void setIntervalText(String[] intervalTexts) {
        this.intervalTexts = intervalTexts;
    }

    public void setProgress(int progress) {
        // progress is a dot index. An index past the end, or a call before any positions exist,
        // returns without changing anything.
        if (dotPositions == null || dotPositions.size() <= progress) return;

        this.thumbPosition = progress;
        // onDraw skips the dot whose interval position equals currentProgress.
        this.currentProgress = (int) (float) intervalPositions.get(progress);
        invalidate();
    }

    /**
     * Colors are resolved through the given context, so they follow that context's current theme.
     */
    public void setTheme(Context context) {
        dotPaint.setColor(context.getColor(R.color.accessibility_seekbar_dot_color));
        backgroundPaint.setColor(context.getColor(R.color.micsetup_stereo_mode_background));
        textPaint.setColor(context.getColor(R.color.accessibility_seekbar_text_color));
        invalidate();
    }

    public void setTextTypeFace(String typeFace) {
        // No invalidate follows, so the new typeface appears on the next redraw.
        Typeface tf = Typeface.create(typeFace, Typeface.NORMAL);
        textPaint.setTypeface(tf);
    }

    public final void updatePositions() {
        intervalDistance = getIntervalDistance();
        dotPositions = new ArrayList<>(intervalCount);
        for (int i = 0; i < intervalCount; i++) {
            float dotPosition = i * intervalDistance;
            dotPositions.add(dotPosition);
        }
    }

    private int getIntervalDistance() {
        // Integer division; for example, width 1080 with 5 intervals gives 270 px between dots.
        return viewWidth / (intervalCount - 1);
    }

    public final float measureTextWidth(String text) {
        Rect bounds = new Rect();
        // getTextBounds returns the tight ink bounds, which can be narrower than the advance width
        // from measureText.
        textPaint.getTextBounds(text, /* start location */ 0, /* end location */ text.length(), bounds);
        return bounds.width();
    }
}
