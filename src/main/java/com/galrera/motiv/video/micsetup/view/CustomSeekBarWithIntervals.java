/*
 * Draws a horizontal slider with intervalCount evenly spaced stops, a dot and an upper-case label
 * under each. The thumb drags freely, snaps to the nearest stop on release and reports that index
 * to the listener. positions, built by updatePositions from the track width, feeds drawing, touch
 * clamping and snapping, and is rebuilt when the size changes. setIntervals with a count above 1
 * must run before the first layout, since onSizeChanged reads positions at progress; intervalTexts
 * needs a label for each stop, and a listener must be set before the first release.
 */
package com.galrera.motiv.video.micsetup.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

import java.util.ArrayList;
import java.util.List;

public class CustomSeekBarWithIntervals extends View {
    /**
     * Current thumb centre in pixels; during a drag it can sit anywhere between the first and last
     * stop.
     */
    public float              thumbX;
    public float              startX;
    public float              centerY;
    public float              padding;
    public Paint              thumbPaint;
    public Paint              labelPaint;
    public Paint              trackPaint;
    public Paint              progressPaint;
    public List<Float>        positions;
    /**
     * Where the current gesture began, used to decide its direction.
     */
    public Point              touchOrigin   = new Point();
    /**
     * Set at most once per gesture: vertical hands the gesture back to the parent, horizontal
     * drags the thumb.
     */
    public boolean            verticalDrag;
    public boolean            horizontalDrag;
    /**
     * Pixels between stops, which is also the divisor that turns a release x into a stop index.
     */
    public int                intervalSpacing;
    public OnIntervalListener listener;
    public String[]           intervalTexts;
    /**
     * Index of the selected stop; it is saved and restored with the view state.
     */
    public int                progress;
    public int                thumbRadius;
    public int                dotRadius;
    public int                trackWidth;
    public int                intervalCount;
    public float              endX;


    public CustomSeekBarWithIntervals( final Context context ) {
        this( context, null );
    }

    public CustomSeekBarWithIntervals( final Context context, final AttributeSet attrs ) {
        super( context, attrs );
        final float density = context.getResources().getDisplayMetrics().density;
        // E.g. density 2 gives dotRadius 9 and thumbRadius 12, both truncated to integers.
        dotRadius = ( int )( 3.0f * ( density * 1.5f ) );
        thumbRadius = ( int )( dotRadius + ( density * 1.5f ) );

        //shorter side of the screen
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        final WindowManager windowManager = ( WindowManager )context.getSystemService( Context.WINDOW_SERVICE );
        windowManager.getDefaultDisplay().getMetrics( displaymetrics );
        // Until onSizeChanged supplies the view width, the track spans the short side of the
        // screen.
        trackWidth = Math.min( displaymetrics.widthPixels, displaymetrics.heightPixels );

        trackPaint = new Paint();
        trackPaint.setStrokeWidth( density * 1.5f / 2.0f );
        trackPaint.setAntiAlias( true );
        trackPaint.setColor( ContextCompat.getColor( context, R.color.color_background_slider ) );

        thumbPaint = new Paint();
        thumbPaint.setStrokeWidth( density * 1.5f );
        thumbPaint.setAntiAlias( true );
        thumbPaint.setColor( ContextCompat.getColor( context, R.color.color_text_primary ) );

        progressPaint = new Paint();
        progressPaint.setStrokeWidth( density * 1.5f );
        progressPaint.setAntiAlias( true );
        progressPaint.setColor( ContextCompat.getColor( context, R.color.colorAccent ) );

        labelPaint = new Paint();
        labelPaint.setColor( ContextCompat.getColor( context, R.color.color_text_secondary ) );
        labelPaint.setStrokeWidth( density * 1.5f );
        labelPaint.setAntiAlias( true );
        labelPaint.setTextSize( ( int )context.getResources().getDimension( R.dimen.txt_time_balance ) );

        padding = 10;
        thumbX = padding;
        // The progress line starts half a thumb radius in: 10 + 12/2 = 16, with integer division.
        startX = thumbX + ( thumbRadius / 2 );
    }

    @SuppressLint( "ClickableViewAccessibility" )
    @Override
    public boolean onTouchEvent( final MotionEvent event ) {

        switch ( event.getAction() ) {

            case ( MotionEvent.ACTION_DOWN ):
                touchOrigin.x = ( int ) event.getX();
                touchOrigin.y = ( int ) event.getY();
                horizontalDrag = false;
                verticalDrag = false;
                // Keeps the parent from intercepting until the direction is known.
                getParent().requestDisallowInterceptTouchEvent( true );
                return true;

            case ( MotionEvent.ACTION_MOVE ):

                if ( !horizontalDrag && !verticalDrag ) {

                    // Direction locks once the finger moves more than half the view height, with
                    // horizontal tested first. With height 40, a sideways move of 21 px locks a
                    // drag.
                    if ( Math.abs( event.getX() - touchOrigin.x ) > ( getHeight() / 2 ) ) {
                        horizontalDrag = true;
                    }
                    else if ( Math.abs( event.getY() - touchOrigin.y ) > ( getHeight() / 2 ) ) {
                        verticalDrag = true;
                        // A vertical gesture is released to the parent, such as a scrolling
                        // container.
                        getParent().requestDisallowInterceptTouchEvent( false );
                    }
                }

                if ( horizontalDrag ) {

                    float x = event.getX();

                    // While dragging, the thumb follows the finger but never passes the first or
                    // last stop.
                    if ( x < positions.get( 0 ) ) {
                        x = positions.get( 0 );
                    }
                    else if ( x > positions.get( positions.size() - 1 ) ) {
                        x = positions.get( positions.size() - 1 );
                    }

                    thumbX = x;
                    invalidate();
                    return true;
                }

                // Events are still consumed before a direction is chosen.
                return !verticalDrag;

            case ( MotionEvent.ACTION_UP ):

                // A tap that never picked a direction snaps just like a horizontal drag.
                if ( horizontalDrag || !verticalDrag ) {

                    // E.g. spacing 243: x 300 gives round(1.23) = 1, x 380 gives 2. Indexes past
                    // either end clamp to it.
                    progress = Math.round( event.getX() / intervalSpacing );

                    if ( progress >= positions.size() ) {
                        progress = positions.size() - 1;
                    }
                    else if ( progress < 0 ) {
                        progress = 0;
                    }

                    thumbX = positions.get( progress );

                    // listener must be set. Each release reports the stop index, even when it has
                    // not changed.
                    listener.onIntervalSelected( this, progress );

                    invalidate();

                    return true;
                }
                return false;
            default:
        }

        return false;
    }

    @Override
    public void onDraw( final Canvas canvas ) {
        super.onDraw( canvas );

        // Integer division of the canvas height gives the track's vertical centre.
        centerY = canvas.getHeight() / 2;
        //draw current progress
        canvas.drawLine( startX, centerY, thumbX, centerY, progressPaint );
        //draw track
        canvas.drawLine( thumbX, centerY, endX, centerY, trackPaint );
        //Draw intervals
        for ( int i = 0; i < intervalCount; i++ ) {
            canvas.drawCircle( positions.get( i ), centerY, dotRadius, thumbPaint );
        }

        //draw thumb
        canvas.drawCircle( thumbX, centerY, thumbRadius, thumbPaint );

        //draw text
        for ( int i = 0; i < intervalCount; i++ ) {

            String text = intervalTexts[ i ].toUpperCase();

            // Middle labels are centred under their dot. The first starts at its dot's left edge
            // and the last ends at its dot, so neither runs off the view.
            float x = positions.get( i ) - ( measureText( text ) / 2.0f );

            if ( i == intervalCount - 1 ) {
                x = positions.get( i ) - measureText( text );
            }
            else if ( i == 0 ) {
                x = positions.get( i ) - dotRadius;
            }

            // The baseline is the bottom of the canvas, so labels sit below the track.
            canvas.drawText( text, x, canvas.getHeight(), labelPaint );
        }

    }

    /**
     * Usable width, minus both paddings and half the thumb, is divided among the gaps. E.g. width
     * 1000, padding 10, thumbRadius 12 and five stops give (1000 - 26) / 4 = 243. An intervalCount
     * of 1 would divide by zero, which setIntervals prevents.
     */
    private int getIntervalDistance() {
        final float margins = padding * 2.0f + thumbRadius / 2;
        return ( int )( trackWidth - margins ) / ( intervalCount - 1 );
    }

    /**
     * Width of the text's drawn bounds in whole pixels, using the current label paint.
     */
    public final float measureText( final String text ) {

        final Rect bounds = new Rect();

        labelPaint.getTextBounds( text, 0, text.length(), bounds );

        return bounds.width();

    }

    public final void updatePositions() {
        intervalSpacing = getIntervalDistance();
        positions = new ArrayList<>( intervalCount );
        // The first stop is pushed in by the thumb radius and the rest sit on the grid; with the
        // numbers above that gives 22, 253, 496, 739, 982.
        positions.add( padding + thumbRadius );

        for ( int i = 1; i < intervalCount; i++ ) {
            positions.add( ( intervalSpacing * i ) + padding );
        }
    }

    @Override
    public void onRestoreInstanceState( Parcelable state ) {
        // Only the progress index is restored here; thumbX is not moved.
        if ( state instanceof Bundle ) {
            Bundle bundle = ( Bundle ) state;
            progress = bundle.getInt( "thumbCurrentPosition" );
            state = bundle.getParcelable( "superState" );
        }

        super.onRestoreInstanceState( state );
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable( "superState", super.onSaveInstanceState() );
        bundle.putInt( "thumbCurrentPosition", progress );
        return bundle;
    }

    @Override
    public void onSizeChanged( int w, int h, int oldw, int oldh ) {
        // The laid-out width replaces the screen-based value, so stops and endX follow the real
        // size.
        trackWidth = w;
        updatePositions();

        // progress must be a valid index into the rebuilt positions.
        thumbX = positions.get( progress );
        endX = trackWidth - ( thumbRadius / 2 ); //centre of thumb
        super.onSizeChanged( w, h, oldw, oldh );
    }

    public void setIntervalText( String[] text ) {
        intervalTexts = text;
    }

    /**
     * Counts of 1 or less are ignored. A new count rebuilds the stops and selects the first one
     * without calling the listener.
     */
    public void setIntervals( int count ) {
        if ( count > 1 ) {
            intervalCount = count;
            updatePositions();
            progress = 0;
            thumbX = positions.get( progress );
            invalidate();
        }
    }

    public void setListener( OnIntervalListener listener ) {
        this.listener = listener;
    }

    /**
     * Does nothing before the stops exist or for an index past the last stop, and the listener is
     * not called.
     */
    public void setProgress( int progress ) {
        if ( positions == null ) return;
        if ( positions.size() > progress ) {
            this.progress = progress;
            thumbX = positions.get( this.progress );
            invalidate();
        }
    }

    public void setTextTypeFace( String fontFamily ) {
        Typeface typeface = Typeface.create( fontFamily, Typeface.NORMAL );
        labelPaint.setTypeface( typeface );
    }

    public void setTheme( Context context ) {
        thumbPaint.setColor( ContextCompat.getColor( context, R.color.color_text_primary ) );
        // Here the progress line takes the branded colour, whereas the constructor gives it
        // colorAccent.
        progressPaint.setColor( ContextCompat.getColor( context, R.color.color_app_branded ) );
        labelPaint.setColor( ContextCompat.getColor( context, R.color.color_text_secondary ) );
        trackPaint.setColor( ContextCompat.getColor( context, R.color.color_background_slider ) );
        invalidate();
    }

    public interface OnIntervalListener {
        void onIntervalSelected( CustomSeekBarWithIntervals view, int pos );
    }

}
