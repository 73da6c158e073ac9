/*
 * After a layout pass, recenters the focus crosshair and stores its center in
 * cameraState.focusState as integers joined by "&". The casts truncate, so 540.7 and 960.2 become
 * "540&960". It then posts the state.
 */
package app.camera.ui;

import android.view.ViewTreeObserver;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainView view;

    public LayoutListener(MainView view) {
        this.view = view;
    }

    public void onGlobalLayout() {
        this.view.focusCrosshair.resetPosition();
        StringBuilder sb = new StringBuilder();
        sb.append((int) this.view.focusCrosshair.getCenterX());
        sb.append("&");
        sb.append((int) this.view.focusCrosshair.getCenterY());
        this.view.cameraState.focusState = sb.toString();
        MainView.postCameraState(this.view, this.view.cameraState);
        // Unregisters after the first pass, so later layouts don't reset the crosshair or post the
        // state again.
        this.view.focusCrosshair.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
