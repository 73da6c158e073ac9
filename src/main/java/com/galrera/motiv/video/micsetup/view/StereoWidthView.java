/*
 * Draws a pie-shaped stereo width picker: a faint outline wedge at the widest step, a shaded wedge
 * for the selected step with a round handle at each edge, and a degree label. The selection is
 * angleIndex into ANGLE_STEPS, and dragging a handle moves it in steps while releasing reports the
 * step in degrees through OnAngleChangedListener. onSizeChanged fixes the center x, the radius and
 * the arc bounds used by onDraw, and onDraw stores the handle positions that handleTouch tests on
 * the next ACTION_DOWN. On the first touch, touches from the nearest ScrollView and ViewPager
 * ancestors are also routed into handleTouch, so all of them share the dragging flag.
 */
package com.galrera.motiv.video.micsetup.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.base.StyleableAttrs;

import com.galrera.motiv.video.R;

public class StereoWidthView extends View {

    /**
     * Allowed wedge widths in degrees, in ascending order, because onDraw takes the last entry as
     * the outline and handleTouch clamps to the first and last entries.
     */
    public static final int[] ANGLE_STEPS = {60, 75, 90, 105, 120, 135};

    /**
     * Index into ANGLE_STEPS, not degrees, so 0 means 60°.
     */
    public int angleIndex = 0;

    public Paint outlinePaint;
    public Paint selectedPaint;
    public Paint handlePaint;
    public Paint textPaint;
    public float density;
    public RectF arcBounds = new RectF();

    public float handleRadius;
    public float handleStartX;
    public float handleStartY;
    public float handleEndX;
    public float handleEndY;
    public float centerX;
    public float centerY;
    public float textY;
    public float radius;

    public boolean dragging;
    public OnAngleChangedListener listener;

    public TouchListener touchListener;
    public boolean touchListenerAttached;

    @SuppressLint("ClickableViewAccessibility")
    public StereoWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes the colors stay 0, which is fully transparent, and the label size
        // stays at 10 px.
        int outlineArcColor = 0;
        int selectedArcColor = 0;
        int handleColor = 0;
        int textColor = 0;
        float textSize = 10;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.StereoWidthView);
            if (a != null) {
                handleColor = a.getColor(
                    R.styleable.StereoWidthView_swv_handleColor,
                    ContextCompat.getColor(context, R.color.color_text_primary));
                textColor = a.getColor(
                    R.styleable.StereoWidthView_swv_labelColor,
                    ContextCompat.getColor(context, R.color.color_text_primary));
                outlineArcColor = a.getColor(
                    R.styleable.StereoWidthView_swv_outlineArcColor,
                    ContextCompat.getColor(context, R.color.color_stereo_width_out_arc_color));
                selectedArcColor = a.getColor(
                    R.styleable.StereoWidthView_swv_selectedArcColor,
                    ContextCompat.getColor(context, R.color.color_app_branded));
                textSize =
                    a.getDimensionPixelSize(
                        R.styleable.StereoWidthView_swv_labelSize, 10);
                a.recycle();
            }
        }

        density = context.getResources().getDisplayMetrics().density;
        float strokeWidth = 1.5f * density;

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(selectedArcColor);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setStyle(Paint.Style.STROKE);
        // Must come after setColor, which sets alpha from the color value, so that the selected
        // wedge is drawn at half opacity.
        selectedPaint.setAlpha(128);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(outlineArcColor);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setStyle(Paint.Style.STROKE);

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setStrokeWidth(strokeWidth);
        handlePaint.setColor(handleColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Handle radius is five stroke widths truncated to whole pixels, so 15 px at density 2.
        handleRadius = (int) (strokeWidth * 5);
        int sizeToImageDiff = getResources().getDimensionPixelSize(R.dimen.mic_stereo_size);
        // The pie apex sits a fixed padding above the mic_stereo_size height and does not depend
        // on the measured height, while centerX comes from onSizeChanged.
        centerY = sizeToImageDiff - getResources().getDimensionPixelSize(R.dimen.padding_10dp);
        // Top of the label, because onDraw subtracts the negative ascent so the text hangs below
        // this line.
        textY = (sizeToImageDiff / 2) + getResources().getDimensionPixelSize(R.dimen.dialog_margin_16);

        touchListener = new TouchListener();
    }

    /**
     * The label is the current step's degree value inserted into the polar_degrees string
     * resource.
     */
    private String getText() {
        return String.format(getResources().getString(R.string.polar_degrees),
            String.valueOf(ANGLE_STEPS[angleIndex]));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int maxSweep = ANGLE_STEPS[ANGLE_STEPS.length - 1];
        // Android arcs run clockwise from 3 o'clock, so 270 points straight up and each wedge is
        // centered on it. Because 135 / 2 is an integer division, the outline runs from 203 to
        // 338.
        float maxStartAngle = 270 - maxSweep / 2;
        canvas.drawArc(arcBounds, maxStartAngle, maxSweep, true, outlinePaint);
        float sweep = ANGLE_STEPS[angleIndex];
        float startAngle = 270 - sweep / 2;
        // Handle centers lie on the circle at both wedge edges, for example at 225 and 315 degrees
        // for a 90° wedge. They are kept in fields for the touch hit test.
        handleStartX = centerX + (float) (radius * Math.cos(Math.toRadians(startAngle)));
        handleStartY = centerY + (float) (radius * Math.sin(Math.toRadians(startAngle)));
        handleEndX = centerX + (float) (radius * Math.cos(Math.toRadians(startAngle + sweep)));
        handleEndY = centerY + (float) (radius * Math.sin(Math.toRadians(startAngle + sweep)));
        canvas.drawArc(arcBounds, startAngle, sweep, true, selectedPaint);
        canvas.drawCircle(handleStartX, handleStartY, handleRadius, handlePaint);
        canvas.drawCircle(handleEndX, handleEndY, handleRadius, handlePaint);
        canvas.drawText(getText(), centerX, textY - textPaint.getFontMetricsInt().ascent, textPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = getWidth() / 2;
        // Half the smaller side, truncated by integer division, which sets the square arcBounds
        // around (centerX, centerY).
        radius = Math.min(getHeight(), getWidth()) / 2;

        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;
        arcBounds.right = centerX + radius;
        arcBounds.bottom = centerY + radius;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs once. It finds the nearest ScrollView and the nearest ViewPager above this view and
        // sets touchListener on each, replacing any listener they had. Touches those parents
        // receive then go through handleTouch as well, and while dragging the true result skips
        // the parent's own onTouchEvent.
        if (!touchListenerAttached) {
            View parent = null;
            ViewParent v = getParent();
            while (v != null) {
                if (v instanceof ScrollView) {
                    parent = (View) v;
                    break;
                }
                v = v.getParent();
            }
            if (parent != null) {
                parent.setOnTouchListener(touchListener);
            }
            parent = null;
            v = getParent();
            while (v != null) {
                if (v instanceof ViewPager) {
                    parent = (View) v;
                    break;
                }
                v = v.getParent();
            }
            if (parent != null) {
                parent.setOnTouchListener(touchListener);
            }
            touchListenerAttached = true;
        }
        return handleTouch(event);
    }

    public final float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public final boolean isNearPoint(float pX, float pY, float tX, float tY) {
        float distanceInPixels = distance(pX, pY, tX, tY);
        // The hit test works in dp so the 20 dp reach is the same at every density, for example 45
        // px at density 3 is 15 dp and counts as near.
        float distanceInDp = distanceInPixels / this.density;
        return distanceInDp <= 20.0f;
    }

    public final boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                boolean nearHandle = false;
                Rect r = new Rect();
                // A drag can start only when the whole width of the view is visible on screen, not
                // while it is partly scrolled out of view.
                getGlobalVisibleRect(r);
                boolean fullWidth = r.width() >= getWidth();
                if (fullWidth) {
                    nearHandle = isNearPoint(handleStartX, handleStartY, x, y) || isNearPoint(handleEndX, handleEndY, x, y);
                }
                dragging = fullWidth && nearHandle;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The pivot is the middle of the bottom edge of the visible rect, not the
                    // centerY used for drawing, and raw coordinates are compared against it.
                    float tX = event.getRawX();
                    float tY = event.getRawY();
                    Rect rect = new Rect();
                    getGlobalVisibleRect(rect);
                    float centerX = rect.centerX();
                    float centerY = rect.bottom;
                    float distanceToTouch = distance(centerX, centerY, tX, tY);
                    float distanceToCircleTop = distance(0, centerY, 0, tY);
                    // Cosine of the angle between the vertical through the pivot and the ray to
                    // the touch, doubled below because the wedge opens that far on each side. A
                    // touch 100 px right of and 100 px above the pivot gives 100 / 141.4, which is
                    // 45°, so 90. A touch below the pivot gives the same result as its mirror
                    // above, and a touch on the pivot makes the cosine NaN, which casts to 0.
                    double cosine = distanceToCircleTop / distanceToTouch;
                    double angleInRadians = Math.acos(cosine);
                    // The cast applies before the doubling, so 44.9° becomes 44 and then 88.
                    int angleInDegrees = (int) Math.toDegrees(angleInRadians) * 2;
                    // snap the dragged angle to the nearest step, clamped to the first and last step
                    int angleIndex = 0;
                    // Strictly between the first and last steps, the nearest step wins, so 96
                    // gives 90 and 98 gives 105. At or below 60 the index stays 0, and at or above
                    // 135 it becomes the last index.
                    int minDiff = angleInDegrees > ANGLE_STEPS[0]
                        && angleInDegrees < ANGLE_STEPS[ANGLE_STEPS.length - 1] ? Math.abs(angleInDegrees - ANGLE_STEPS[0]) : 0;
                    for (int i = 1; i < ANGLE_STEPS.length; i++) {
                        if (angleInDegrees > ANGLE_STEPS[0]
                            && angleInDegrees < ANGLE_STEPS[ANGLE_STEPS.length - 1]) {
                            int currentDiff = Math.abs(angleInDegrees - ANGLE_STEPS[i]);
                            if (currentDiff < minDiff) {
                                angleIndex = i;
                                minDiff = Math.abs(angleInDegrees - ANGLE_STEPS[angleIndex]);
                            }
                        }
                        else if (angleInDegrees >= ANGLE_STEPS[ANGLE_STEPS.length - 1]) {
                            angleIndex = ANGLE_STEPS.length - 1;
                        }
                    }
                    // Redraws only when the step changes, and the listener is not told until
                    // ACTION_UP.
                    if (angleIndex != this.angleIndex) {
                        this.angleIndex = angleIndex;
                        invalidate();
                    }
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (listener != null) {
                        // Reports the step in degrees, not its index, with manual set to true.
                        listener.onAngleSelected(true, ANGLE_STEPS[angleIndex]);
                    }
                    dragging = false;
                    return true;
                }
                // falls through
            default:
                // Any other action, or ACTION_UP without a drag, is consumed while dragging and
                // otherwise goes to the default View handling.
                if (dragging) {
                    return true;
                }
                return super.onTouchEvent(event);
        }
    }

    public int angleAt(int index) {
        // An out-of-range index gives 0 instead of throwing.
        return index > -1 && index < ANGLE_STEPS.length ? ANGLE_STEPS[index] : 0;
    }

    public void setAngle(int angle) {
        // The argument is stored as angleIndex, so it is an index into ANGLE_STEPS, and 2 shows
        // 90°. It redraws the view but does not call the listener.
        if (angle != angleIndex) {
            angleIndex = angle;
            invalidate();
        }
    }

    public void setListener(OnAngleChangedListener listener) {
        this.listener = listener;
    }

    public interface OnAngleChangedListener {

        /**
         * called when an angle is selected
         *
         * @param manual true if user made the selection manually
         * @param angle  desired angle
         */
        void onAngleSelected(boolean manual, int angle);
    }

    /**
     * Forwards a parent's touches to handleTouch, so the parent and this view share one dragging
     * state.
     */
    public class TouchListener implements OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }
    }
}
