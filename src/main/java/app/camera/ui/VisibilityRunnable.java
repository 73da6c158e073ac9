/*
 * Runnable that shows or removes midpointView when run, according to the hidden flag set at
 * construction.
 */
package app.camera.ui;

import android.view.View;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class VisibilityRunnable implements Runnable {
    public final boolean hidden;

    public final MainView view;

    public VisibilityRunnable(MainView view, boolean hidden) {
        this.view = view;
        this.hidden = hidden;
    }

    public void run() {
        // hidden removes midpointView from layout.
        this.view.midpointView.setVisibility(this.hidden ? View.GONE : View.VISIBLE);
    }
}
