/*
 * Draws a scrolling level meter. addSamples turns a level and a timestamp into entries appended to
 * samples at a fixed step of 1/60 per time unit, and onDraw paints the newest entries
 * right-aligned, with the newest at the right edge. samples holds mode interleaved entries per
 * frame: mode 1 draws one trace above a mirrored copy, and mode 2 draws channel 0 upward and
 * channel 1 downward. updatePeak holds a peak across steps and may rewrite the newest stored
 * entry, while channelIndex alternates between 0 and 1 to decide when that hold clears. The buffer
 * is capped at maxBars, and the visible count comes from onSizeChanged.
 */
package com.galrera.motiv.video.mainscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

import java.util.ArrayList;
import java.util.List;

public class WaveformView extends View {

    /**
     * Step between appended entries in the units of the time passed to addSamples, giving 60
     * entries per unit.
     */
    private static final double TIMEOUT = 1.0 / 60.0;

    public final Paint              primaryPaint;
    public final Paint              secondaryPaint;
    public final float              barSpacing;
    public       WindowManager      windowManager;
    public       DisplayMetrics     displayMetrics;
    public       int                viewWidth;
    public final int                longSide;
    public       int                visibleBars;
    public final int                maxBars;
    public final List<Float>        samples;
    /**
     * Time of the next entry to append; it advances by TIMEOUT per entry and is cleared by reset.
     */
    public       double             sampleTime    = 0.0;
    /**
     * Alternates 0, 1, 0 across appended entries and is passed to updatePeak as its timeout, so
     * the peak hold clears on every second entry.
     */
    public       int                channelIndex  = 0;
    public       int                mode;
    public       short              CHANNEL_COUNT = 2;
    /**
     * Held peak per channel, sized from CHANNEL_COUNT (2) when the object is built.
     */
    public final float[]            peakLevels    = new float[CHANNEL_COUNT];


    /**
     * Returns the level to store for this step. With timeout 0, a larger sample becomes the held
     * peak and is returned, and a smaller one returns the held peak. With timeout 1, a larger
     * sample is written over the channel's newest stored entry, and the hold is then cleared, so 0
     * is returned either way. E.g. mono, levels 0.5 then 0.3: step one stores 0.5 and holds it,
     * step two stores 0 and clears the hold.
     */
    public final float updatePeak( final float sample, final int channel, final int timeout ) {

        if ( sample > peakLevels[ channel ] ) {

            // This channel's entry in the newest frame, which may still lack its later channels
            // (one entry in stereo gives index 0). Needs at least one entry in samples.
            final int last = ( samples.size() - 1 ) / mode * mode + channel;

            // Runs timeout times, each pass going back one frame; with timeout 0 nothing is
            // written.
            for ( int i = 0; i < mode * timeout; i += mode ) {
                samples.set( last - i, sample );
            }
            peakLevels[ channel ] = sample;
        }

        if ( timeout >= 1 ) peakLevels[ channel ] = 0;

        return peakLevels[ channel ];

    }

    @Override
    public void onDraw( Canvas canvas ) {

        // Frames to draw minus one: all complete frames or one fewer than visibleBars, whichever
        // is smaller. E.g. 10 mono entries with visibleBars 144 give 9.
        final int count = Math.min( samples.size() / mode - 1, visibleBars - 1 );

        // Nothing is drawn when there is no complete frame, or before onSizeChanged has set
        // visibleBars.
        if ( count < 0 ) return;

        final float height     = getHeight();
        final float halfHeight = height / 2.0f;

        // start is the index of the oldest drawn frame, so frames start to start+count are shown,
        // and each channel is walked on its own.
        for ( int channel = 0, start = samples.size() / mode - count - 1; channel < mode ; channel++ ) {

            float sample = samples.get( start * mode + channel );

            for ( int stop = 0, end = 0; end <= count; end++ ) {

                float repeat = samples.get( ( end + start ) * mode + channel );

                // Runs of equal values merge into one rectangle. The newest frame always flushes the
                // pending run up to the right edge.
                if ( repeat == sample && end != count ) {
                    continue;
                }

                // Frame k sits barSpacing*(count-k) left of the right edge. With count 3, spacing
                // 7.5 and width 1080, x runs 1057.5, 1065, 1072.5, 1080.
                final float startX = viewWidth - barSpacing * ( count - stop );
                final float stopX  = viewWidth - barSpacing * ( count - end );
                // Half the height scaled by the level, kept at half a pixel or more so silent
                // stretches still show a line.
                final float y      = Math.max( sample * height * 1.0f / 2.0f, 0.5f );

                if ( mode == 1 ) {

                    canvas.drawRect( startX, halfHeight - y, stopX, halfHeight, primaryPaint );
                    // The mirrored lower bar starts 2 pixels below the centre and uses the
                    // secondary colour.
                    canvas.drawRect( startX, halfHeight + 2, stopX, halfHeight + ( y * 1 ), secondaryPaint );
                }
                else {
                    if ( channel == 0 ) {
                        canvas.drawRect( startX, halfHeight - y, stopX, halfHeight, primaryPaint );
                    }
                    else if ( channel == 1 ) {
                        canvas.drawRect( startX, halfHeight + 2, stopX, halfHeight + y + 2, primaryPaint );
                    }
                }

                // The entry that ended the run starts the next one.
                sample = repeat;
                stop = end;
            }
        }
    }

    /**
     * Before layout, viewWidth is the short side of the screen. maxBars is sized from the long
     * side so the buffer covers the view in either orientation. E.g. a 1080x2340 screen at density
     * 3 gives barSpacing 7.5 and maxBars 312.
     */
    public WaveformView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        barSpacing = 2.5f * context.getResources().getDisplayMetrics().density;
        displayMetrics = new DisplayMetrics();
        windowManager = ( WindowManager )context.getSystemService( Context.WINDOW_SERVICE );
        windowManager.getDefaultDisplay().getMetrics( displayMetrics );
        viewWidth = Math.min( displayMetrics.widthPixels, displayMetrics.heightPixels );
        longSide = Math.max( displayMetrics.widthPixels, displayMetrics.heightPixels );
        maxBars = ( int ) ( Math.max( viewWidth, longSide ) * 1.0f / barSpacing );
        samples = new ArrayList< Float >();
        mode = 1;
        primaryPaint = new Paint();
        primaryPaint.setColor( ContextCompat.getColor( context, R.color.color_waveform ) );
        primaryPaint.setStrokeWidth( barSpacing );
        secondaryPaint = new Paint();
        secondaryPaint.setColor( ContextCompat.getColor( context, R.color.color_blue ) );
        secondaryPaint.setStrokeWidth( barSpacing );
        setBackground( null );
    }

    /**
     * Empties the buffer, restarts timing, alternation and peak holds, then redraws.
     */
    public void reset() {
        samples.clear();
        sampleTime = 0.0;
        channelIndex = 0;

        for ( int i = 0; i < CHANNEL_COUNT; i++ ) {
            peakLevels[ i ] = 0.0f;
        }

        invalidate();
    }

    // appends peak-held samples at 60 per second until the given time is reached
    public void addSamples( float sample, final double time ) {

        // Catches up one step at a time. From sampleTime 0, a time of 0.04 appends three entries
        // (at 0, 1/60 and 2/60) and leaves sampleTime at about 0.05. A time before sampleTime
        // appends nothing.
        while ( sampleTime <= time ) {

            // Drops the oldest frame (mode entries) so samples never exceeds maxBars and each
            // entry keeps its channel.
            if ( samples.size() == maxBars ) {
                samples.subList( 0, mode ).clear();
            }

            // The input sample stays as it is for the next steps of this call.
            samples.add( updatePeak( sample, 0, channelIndex ) );

            sampleTime += WaveformView.TIMEOUT;

            channelIndex += 1;

            if ( channelIndex >= 2 ) {
                channelIndex = 0;
            }
        }
    }

    public void resume() {
        //does nothing
    }

    public void pause() {
        //does nothing
    }

    @Override
    public void onSizeChanged( int w, int h, int oldw, int oldh ) {
        viewWidth = w;
        // E.g. width 1080 and spacing 7.5 give 144 visible bars.
        visibleBars = ( int ) ( viewWidth * 1.0f / barSpacing );
    }

    /**
     * Switches only on a real change. samples is kept, so existing entries are read in groups of
     * the new mode from then on.
     */
    public void setMode( boolean mono ) {

        if ( ( mono && mode == 2 ) || ( !mono && mode == 1 ) ) {
            mode = mono ? 1 : 2;
            invalidate();
        }
    }

}
