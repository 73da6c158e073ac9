/*
 * Turns raw linear levels into meter positions. onLevel clamps each level, smooths it through
 * separate peak and RMS filters, converts both to decibels, maps them onto the bar and passes the
 * unsmoothed level to the overload LED. updateMax sets the bar's range from its width in pixels;
 * while the range is 0, the marker updates are ignored.
 */
package app.ui.meter;

import app.motion.sensor.SmoothingFilter;

import com.galrera.motiv.video.helper.metering.OverloadLed;

public class LevelMeterController
{
    public LevelMeterBar meterBar;
    public OverloadLed led;
    public SmoothingFilter peakFilter;
    public SmoothingFilter rmsFilter;

    public LevelMeterController(LevelMeterBar meter, OverloadLed led)
    {
        this.led = led;
        this.meterBar = meter;

        peakFilter = new SmoothingFilter();
        peakFilter.configure(60, 0.0f, 2.0f);
        rmsFilter = new SmoothingFilter();
        rmsFilter.configure(60, 0.0f, 1.0f / 4.0f);
        rmsFilter.holdFrames = 1.0f * 60;
        rmsFilter.holdCounter = 0.0f;
    }

    /**
     * Piecewise linear, with each quarter of the bar covering -48 to -18, -18 to -12, -12 to -6
     * and -6 to 0 dB; for example, -15 dB with max 200 gives 0.375 and so 75.
     */
    public final int dbToProgress(double db, int max)
    {
        double percentage;

        if(db < -48)
            percentage = 0;
        else if(db > 0)
            percentage = 1.0;
        else if(db < -18)
            percentage = 0.00 + (1.0/4.0 - 0.00) * ((48 + db) / 30);
        else if(db < -12)
            percentage = 1.0/4.0 + (2.0/4.0 - 1.0/4.0) * ((18 + db) / 6);
        else if(db < -6)
            percentage = 2.0/4.0 + (3.0/4.0 - 2.0/4.0) * ((12 + db) / 6);
        else
            percentage = 3.0/4.0 + (4.0/4.0 - 3.0/4.0) * ((6 + db) / 6);

        return (int)(max * percentage);
    }

    public void updateMax()
    {
        meterBar.setMax(meterBar.getWidth());
    }

    public void onLevel(float level)
    {
        // A negative level is clamped to 0; log10(0) is negative infinity, which dbToProgress maps
        // to 0.
        if(level < 0.0f)
            level = 0.0f;

        float peak = toDecibels(peakFilter.smooth(level));
        float rms = toDecibels(rmsFilter.smooth(level));
        float ovr = toDecibels(level);

        applyLevels(peak, rms, ovr, meterBar, led);
    }

    public void applyLevels(float peak, float rms, float ovr, LevelMeterBar bar, OverloadLed led)
    {
        int peakProgress = dbToProgress(peak, bar.getMax());
        bar.setProgress(peakProgress);
        // The marker never sits below the filled part, because it takes the larger of the RMS and
        // peak positions.
        bar.setPeakProgress(Math.max(dbToProgress(rms, bar.getMax()), peakProgress));
        led.setPeak(ovr);
    }

    public final float toDecibels(float norm)
    {
        return (float)(20.0 * Math.log10(norm));
    }
}
