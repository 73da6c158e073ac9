/*
 * Touch listener that consumes every touch by returning true; it does not keep the MainView passed
 * to its constructor.
 */
package app.camera.ui;

import android.view.MotionEvent;
import android.view.View;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class NoOpTouchListener implements View.OnTouchListener {
    public NoOpTouchListener(MainView view) {}

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
