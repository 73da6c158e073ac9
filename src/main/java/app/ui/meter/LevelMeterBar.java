/*
 * A ProgressBar used as a level meter that also keeps a peak marker position and a peak level in
 * decibels. The level chooses the meter color, and the marker position is kept inside the bar's
 * range and triggers a redraw only when it changes.
 */
package app.ui.meter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

public class LevelMeterBar extends ProgressBar
{
    public Context context;
    public Paint paint;
    public Rect bounds = new Rect();
    public int peakProgress;
    public float peakLevel;

    public LevelMeterBar(Context context)
    {
        super(context);
        this.context = context;
        initPaint();
    }
    public LevelMeterBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public LevelMeterBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    public void initPaint()
    {
        if (paint == null)
        {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Example: -20 dB gives green, -6 dB yellow, and -3 dB or louder red.
     */
    public int getLevelColor()
    {
        if (peakLevel < -12.0f)
        {
            return ContextCompat.getColor(context, R.color.color_progress_green);
        }
        else if (peakLevel < -3.0f)
        {
            return ContextCompat.getColor(context, R.color.color_progress_yellow);
        }
        else
        {
            return ContextCompat.getColor(context, R.color.color_red);
        }
    }

    @Override
    public synchronized void setMax(int maximum)
    {
        super.setMax(maximum);
        // The marker position is measured in the old scale, so a new maximum resets it to 0.
        peakProgress = 0;
    }

    public void setPeak(float level)
    {
        peakLevel = level;
    }

    public void setPeakProgress(int progress)
    {
        // Negative positions, a zero maximum and unchanged values are ignored, the last so the
        // view is not redrawn needlessly.
        if (progress >= 0 && getMax() > 0 && progress != peakProgress)
        {
            peakProgress = progress;
            // Clamped below the maximum: with max 200, a position of 250 becomes 199.
            if (peakProgress >= getMax()) { peakProgress = getMax() - 1; }
            invalidate();
        }
    }
}
