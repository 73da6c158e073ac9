/*
 * A vertical variant of the meter that takes its range from the bar's height and also passes the
 * louder of the smoothed peak and RMS decibel values to the bar's setPeak, which sets its color.
 */
package app.ui.meter;

import com.galrera.motiv.video.helper.metering.OverloadLed;

public class PeakMeterController extends LevelMeterController
{
    public PeakMeterController(LevelMeterBar bar, OverloadLed led)
    {
        super(bar, led);
    }

    @Override
    public void updateMax()
    {
        meterBar.setMax(meterBar.getHeight());
    }

    @Override
    public void applyLevels(float peak, float rms, float ovr, LevelMeterBar bar, OverloadLed led)
    {
        super.applyLevels(peak, rms, ovr, bar, led);
        bar.setPeak(Math.max(peak, rms));
    }
}
