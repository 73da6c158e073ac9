/*
 * Draws the equalizer curve as four straight segments joining five points, one per band, with a
 * width-5 rounded, anti-aliased stroke in the accent colour. The point arrays are public and start
 * at zero; EqualizerDialog.refreshCurve fills xCoords and yCoords from its bars and then
 * invalidates. onDraw reads indexes 0 to 4, so both arrays must keep at least five entries.
 */
package app.mic.eqview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;

public class EqualizerCurveView extends View {
    public final Paint paint;
    public float[] yCoords;
    public float[] xCoords;

    public EqualizerCurveView(Context context) {
        super(context);
        this.paint = new Paint();
        this.paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        this.paint.setStrokeWidth(5.0f);
        this.paint.setDither(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setPathEffect(new CornerPathEffect(10.0f));
        this.paint.setAntiAlias(true);
        this.yCoords = new float[5];
        this.xCoords = new float[5];
    }

    @Override
    public void onDraw(Canvas canvas) {
        int i = 0;
        while (i < 4) {
            canvas.drawLine(this.xCoords[i], this.yCoords[i], this.xCoords[i + 1], this.yCoords[i + 1], this.paint);
            i++;
        }
    }
}
