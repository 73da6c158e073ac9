/*
 * An image view used as an overload indicator: it starts hidden, and setPeak shows it whenever the
 * peak is above -1. It hides again only when a later call arrives more than five seconds after the
 * last such peak, so callers must keep calling setPeak for the hold to run out.
 */
package com.galrera.motiv.video.helper.metering;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class OverloadLed extends AppCompatImageView {

    /**
     * Long.MAX_VALUE means no hold is pending, so the now > peakExpiry test can never hide the
     * view.
     */
    public long peakExpiry = Long.MAX_VALUE;

    public OverloadLed(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    public OverloadLed(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public OverloadLed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(INVISIBLE);
    }

    public void setPeak(float peak) {
        long now = System.currentTimeMillis();
        if (peak > -1f) {
            setVisibility(VISIBLE);
            // keep the LED lit for five seconds after the last overload
            peakExpiry = now + 5000L;
        } else if (now > peakExpiry) {
            setVisibility(INVISIBLE);
            peakExpiry = Long.MAX_VALUE;
        }
    }

}
