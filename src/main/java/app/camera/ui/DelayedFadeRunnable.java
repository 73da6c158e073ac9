/*
 * Runnable that fades in MainView's focus crosshair through fadeInView each time it runs.
 */
package app.camera.ui;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class DelayedFadeRunnable implements Runnable {

    public final MainView view;

    public DelayedFadeRunnable(MainView view) {
        this.view = view;
    }

    public void run() {
        this.view.fadeInView(this.view.focusCrosshair);
    }
}
