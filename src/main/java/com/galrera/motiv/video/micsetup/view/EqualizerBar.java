/*
 * Draws a vertical bar with a round knob whose height shows a gain step, from 0 at the bottom to 8
 * at the top. Touch moves the knob in whole steps and forwards each phase to the listener, which
 * must be an EqualizerDialog. Down copies the band's current gain into lastGain, move reports the
 * step from progressFromTouch, and up or cancel reports the finished drag. setProgress places the
 * knob without any callback.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.mic.eqview.EqualizerDialog;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

/**
 * DIY seekbar that is vertical. Knows when it's touched, dragged, and acts on those things if a OnSeekBarChangeListener is set.
 */
public class EqualizerBar extends View {

    public final Paint linePaint;
    public       int   currentProgress;
    /**
     * getWidth() is still 0 while the view is being constructed, so this starts at 0.
     */
    public       float yCoordinate = ( getWidth() / 3 );
    public       MotionEvent  lastEvent;
    public final Paint        knobPaint;
    public       OnSeekBarChangeListener listener;

    public EqualizerBar( final Context context, final AttributeSet attrs ) {

        super( context, attrs );

        linePaint = new Paint();
        knobPaint = new Paint();
        linePaint.setColor( ContextCompat.getColor( context, R.color.color_text_secondary ) );
        knobPaint.setColor( ContextCompat.getColor( context, R.color.color_text_primary ) );
        linePaint.setStrokeWidth( 4.0f );

    }

    @Override
    public boolean onTouchEvent( final MotionEvent event ) {

        switch ( event.getAction() ) {

            case MotionEvent.ACTION_DOWN:

                if ( listener != null ) {
                    ( ( EqualizerDialog ) listener ).lastGain = ( ( EqualizerDialog ) EqualizerBar.this.listener ).gains[ ( ( EqualizerDialog ) EqualizerBar.this.listener ).findBandIndex( this ) - 1 ];
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if ( listener != null ) {
                    // progressFromTouch reads lastEvent, which is stored only after this switch,
                    // so here it still holds the previous event of the gesture.
                    final int val = progressFromTouch();
                    ( ( EqualizerDialog ) listener ).onProgressChanged( this, val, true );
                }
                break;

            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:

                if ( listener != null ) {
                    ( ( EqualizerDialog ) listener ).onBandDragged( EqualizerBar.this );
                }
                break;

            default:

                // Other actions are recorded without a redraw.
                lastEvent = event;

                return true;
        }

        invalidate();

        lastEvent = event;

        return true;
    }

    /**
     * E.g. height 400: progress 2 gives 300, progress 6 gives about 67, and progress 7 gives 0,
     * the top edge.
     */
    public final float progressToY( final int progress ) {
        // Progress 0 maps to the bottom (y = getHeight()), higher values upward. Above 4 (0 dB)
        // the three positive steps are stretched over the upper four units.
        return ( float )( ( 1.0 - ( progress > 4 ? ( progress - 4 ) * ( 4f / 3f ) + 4 : progress ) / 8 ) * getHeight() );
    }

    /**
     * called from onTouchEvent to find current progress from the last touch event
     */
    public int progressFromTouch() {

        // The left and right paddings bound the usable height here. E.g. height 400 with no
        // padding: a touch at y 100 gives scale 0.75 and progress 6, and a touch at or above the
        // top gives 8.
        final int height = getHeight();
        final int min = super.getPaddingLeft();
        final int max = super.getPaddingRight();
        final int width = height - min;

        final int available = width - max;
        final float y = width - ( int ) lastEvent.getY();
        float scale;

        //get scale value without 'position' constraints

        if ( y < 0 ) {
            scale = 0;
        }
        else if ( available == 0 ) {
            scale = 0;
        }
        else if ( y > available ) {
            scale = 1;
        }
        else {
            scale = ( y / available );
        }

        // Truncates toward zero, so each step covers an eighth of the range.
        currentProgress = ( int ) ( scale * 8 );

        //update yCoordinates to show 'position' constraints
        yCoordinate = progressToY( currentProgress );

        //keep yCoordinate within the view frame
        clampY();

        invalidate();

        // 8 is reached only at the very top. The knob has already been placed for it, but the
        // reported step is capped at 7.
        if ( currentProgress == 8 ) {
            currentProgress = 7;
        }

        return currentProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public float getYCoordinates() {
        return yCoordinate;
    }

    @Override
    public void onDraw( final Canvas canvas ) {
        super.onDraw( canvas );
        final float xCenter = ( getWidth() / 2 );
        // Draw line bar
        canvas.drawLine( xCenter, 0f, xCenter, getHeight(), linePaint );
        // keep the knob inside the view
        clampY();
        // Draw knob
        canvas.drawCircle( xCenter, yCoordinate, getWidth() / 3, knobPaint );

    }

    /**
     * keeps yCoordinate within bounds of canvas
     */
    public final void clampY() {
        // Only a knob at or beyond an edge is moved, to one knob radius inside that edge; e.g.
        // width 30 puts it 10 px from the edge.
        if ( yCoordinate >= getHeight() ) {
            yCoordinate = getHeight() - ( getWidth() / 3 );
        }
        else if( yCoordinate <= 0 ) {
            yCoordinate = ( getWidth() / 3 );
        }

    }

    public void setOnSeekBarChangeListener( final OnSeekBarChangeListener listener ) {
        this.listener = listener;
    }

    public void setProgress( final int progress ) {

        // No listener call is made; this only moves the knob.
        yCoordinate = progressToY( progress );

        clampY();
        invalidate();
    }

    public void setTheme( final Context context ) {
        knobPaint.setColor( ContextCompat.getColor( context, R.color.color_text_primary ) );
        linePaint.setColor( ContextCompat.getColor( context, R.color.color_text_secondary ) );
    }

    public interface OnSeekBarChangeListener {
    }
}
