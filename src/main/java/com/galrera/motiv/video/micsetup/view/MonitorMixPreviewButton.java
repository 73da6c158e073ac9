/*
 * Draws a rounded row with a microphone icon, ten level dots and a source icon, and flips a muted
 * state when tapped. onSizeChanged lays out the dot x positions in circlePositions, and onDraw
 * reads them, so drawing relies on a size pass having run first. setProgress sets how many dots,
 * counted from the left, are painted with selectedPaint over the unselected ones. A tap flips
 * muted, recolors the background, the selected dots and the icons, redraws, and then calls the
 * listener.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.base.StyleableAttrs;

import com.galrera.motiv.video.R;

import java.util.ArrayList;
import java.util.List;

public class MonitorMixPreviewButton extends View {
    /**
     * Half the icon size, used to center each icon vertically on centerY.
     */
    public int iconOffset;
    public Paint unselectedPaint;
    public Paint selectedPaint;
    public Paint backgroundPaint;
    public int height;
    public int width;

    public List<Float> circlePositions;
    /**
     * Count of highlighted dots, not a percentage, because setProgress stores its argument divided
     * by ten.
     */
    public int progress = 1;
    public float centerY;
    public float startX;
    public Context context;
    public Bitmap micBitmap;
    public Bitmap sourceBitmap;
    public int radius;
    public OnMixToggleListener listener;
    public boolean muted;

    public MonitorMixPreviewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MonitorMixPreviewButton);
        height = a.getDimensionPixelSize(R.styleable.MonitorMixPreviewButton_mmp_rowHeight, 0);
        int iconSize = a.getDimensionPixelSize(R.styleable.MonitorMixPreviewButton_mmp_iconSize, 0);
        a.recycle();

        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        // Dot radius of 1.5 dp in pixels, truncated, so at density 2 it is 3 px.
        radius = (int) (1.5f * density);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
            displayMetrics);
        // Starting width is the shorter screen side, and onSizeChanged replaces it with the real
        // view width before any positions are computed.
        width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        unselectedPaint = new Paint();
        unselectedPaint.setStrokeWidth(1.5f * density);
        unselectedPaint.setColor(ContextCompat.getColor(context, R.color.color_mic_setup_text));

        selectedPaint = new Paint();
        selectedPaint.setStrokeWidth(1.5f * density);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(
            ContextCompat.getColor(context, R.color.color_monitor_mix_open));

        iconOffset = iconSize / 2;
        micBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_microphone);
        micBitmap = Bitmap.createScaledBitmap(micBitmap, iconSize, iconSize, true);
        sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_source);
        sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, iconSize, iconSize, true);

        // The mic icon is drawn at x = 10, so the first dot starts just right of it at iconSize +
        // 10.
        startX = iconSize + 10;

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background covers the full view width but only the row height, with 20 px corner
        // radii.
        Rect rect = new Rect(0, 0, getWidth(), height);
        canvas.drawRoundRect(new RectF(rect), 20, 20, backgroundPaint);

        // Integer division, so a 45 px row gives a centerY of 22.
        centerY = height / 2;

        for (int i = 0; i < 10; i++) {
            canvas.drawCircle(circlePositions.get(i), centerY, radius, unselectedPaint);
        }

        // Paints the first progress dots over the grey ones, so progress must not exceed the ten
        // stored positions, and zero leaves every dot grey.
        for (int i = 0; i < progress; i++) {
            canvas.drawCircle(circlePositions.get(i), centerY, radius, selectedPaint);
        }
        Paint iconPaint = new Paint();
        // SRC_IN keeps each icon's alpha shape and fills it with one color: white when muted, the
        // text color otherwise.
        ColorFilter colorFilter =
            new PorterDuffColorFilter(
                muted ? ContextCompat.getColor(context, R.color.color_white)
                    : ContextCompat.getColor(context, R.color.color_mic_setup_text),
                PorterDuff.Mode.SRC_IN);
        iconPaint.setColorFilter(colorFilter);
        canvas.drawBitmap(micBitmap, 10, centerY - iconOffset, iconPaint);
        canvas.drawBitmap(sourceBitmap, circlePositions.get(9) + 10, centerY - iconOffset, iconPaint);
    }

    private int getIntervalDistance() {
        // Gap between dot centers, leaving startX at both ends. With iconSize 48 (startX 58),
        // radius 3 and width 1080, this is (int)(1080 - (116 + 1)) / 9 = 963 / 9 = 107, since
        // radius / 2 and the final division are integer divisions.
        return (int) (width - (startX * 2.0f + radius / 2)) / 9;
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        int offset = getIntervalDistance();
        // Ten x positions from startX in equal steps, for example 58, 165, and so on up to 1021
        // for the numbers above.
        circlePositions = new ArrayList<>(10);
        circlePositions.add(startX);
        for (int i = 1; i < 10; i++) {
            float x = startX + offset * i;
            circlePositions.add(x);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on release, and returning true for every event keeps ACTION_DOWN consumed so
        // that the rest of the gesture, including ACTION_UP, is delivered here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Without a listener a tap changes nothing, not even the drawn colors.
            if (listener != null) {
                muted = !muted;
                backgroundPaint.setColor(muted ? ContextCompat.getColor(context,R.color.color_monitor_mix_closed)
                    : ContextCompat.getColor(context, R.color.color_monitor_mix_open));
                selectedPaint.setColor(muted ? ContextCompat.getColor(context, R.color.color_white)
                    : ContextCompat.getColor(context, R.color.colorAccent));
                invalidate();
                // The listener receives the new muted value after the redraw has been queued.
                listener.onMixToggled(muted);
            }
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Unwraps the superclass state stored under selectionState before handing it on.
            state = bundle.getParcelable("selectionState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Only the View's own state goes into the bundle, and muted and progress are not part of
        // it.
        bundle.putParcelable("selectionState", super.onSaveInstanceState());
        return bundle;
    }

    public void setHeight(int height) {
        this.height = height;
        invalidate();
    }

    public void setProgress(int progress) {
        // Drops the remainder, so 57 gives five highlighted dots and 9 gives none.
        this.progress = progress / 10;
        invalidate();
    }


    public interface OnMixToggleListener {

        /**
         * called when the monitor mix button is toggled
         *
         * @param mixState the new toggle state
         */
        void onMixToggled(boolean mixState);
    }

    public void setListener(OnMixToggleListener listener) {
        this.listener = listener;
    }
}
