/*
 * Draws a small read-only curve of five integer values as dots joined by lines. Columns are 9 dp
 * apart, and each unit of a value moves its point 3 dp down. setValues copies new values in and
 * redraws, and init sets the sizes from the screen density and zeroes the values.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

public class CustomEqualizerView extends View {
    
    private static final int EDGE_DOTS = 5;
    public int[]         values  = new int[EDGE_DOTS];

    public float         columnSpacing;
    public float         dotRadius;
    public float         valueScale;
    public Paint         linePaint;
    
    @Override
    public void onDraw( final Canvas canvas ) {
        super.onDraw( canvas );
        
        // The first dot is drawn here, then each pass draws the segment to the next point and that
        // point's dot. E.g. at density 2 the points sit at x 18, 36, 54, 72, 90, and a value of 4
        // is 24 px from the top.
        canvas.drawCircle( columnSpacing, values[0] * valueScale, dotRadius, linePaint );
        
        for ( int i = 0; i < EDGE_DOTS - 1; i++ ) {
            canvas.drawLine(
                columnSpacing * ( i + 1 ),
                values[i] * valueScale,
                columnSpacing * ( i + 2 ),
                values[ i + 1 ] * valueScale,
                linePaint );
            canvas.drawCircle( columnSpacing * ( i + 2 ), values[ i + 1 ] * valueScale, dotRadius, linePaint );
        }
    }

    public CustomEqualizerView( final Context context ) {
        super( context );
        init( context );
    }

    public CustomEqualizerView( final Context context, final AttributeSet attrs ) {
        super( context, attrs );
        init( context );
    }

    public CustomEqualizerView( final Context context, final AttributeSet attrs, final int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        init( context );
    }
    
    public final void init( final Context context ) {
        final float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 2.5f * density;
        valueScale = 3.0f * density;
        columnSpacing = 9.0f * density;

        linePaint = new Paint();
        linePaint.setStrokeWidth( 2.0f * density );
        linePaint.setColor( ContextCompat.getColor( context, R.color.color_app_branded ) );

        for ( int i = 0; i < EDGE_DOTS; i++ ) {
            values[ i ] = 0;
        }
    }

    /**
     * Copies at most five values. Extra ones are ignored, and a shorter array leaves the remaining
     * entries as they were.
     */
    public void setValues( final int[] values ) {
        final int max = Math.min( EDGE_DOTS, values.length );
        System.arraycopy( values, 0, this.values, 0, max );
        invalidate();
    }
}
