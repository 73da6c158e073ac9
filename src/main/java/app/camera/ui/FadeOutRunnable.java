/*
 * Toggles the focus crosshair. When alpha is exactly 0 it fades in through fadeInView; otherwise
 * alpha drops to 0 at once, without animation.
 */
package app.camera.ui;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class FadeOutRunnable implements Runnable {
    public final MainView view;

    public FadeOutRunnable(MainView view) {
        this.view = view;
    }

    public void run() {
        if (this.view.focusCrosshair.getAlpha() == 0.0f) {
            this.view.fadeInView(this.view.focusCrosshair);
            return;
        }
        this.view.focusCrosshair.setAlpha(0.0f);
    }
}
