package app.camera.ui;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class VisibilityRunnable implements Runnable {
    public final boolean hidden;

    public final MainView view;

    public VisibilityRunnable(MainView view, boolean hidden) {
        this.view = view;
        this.hidden = hidden;
    }

    public void run() {
        // 8 is View.GONE and 0 is View.VISIBLE, so hidden removes midpointView from layout.
        this.view.midpointView.setVisibility(this.hidden ? 8 : 0);
    }
}
