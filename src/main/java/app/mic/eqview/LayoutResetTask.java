/*
 * When run, it collapses the given MicSetupUI's propertiesOverlayButton by replacing its layout
 * params with new zero-width, zero-height RelativeLayout params.
 */
package app.mic.eqview;

import android.widget.RelativeLayout;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class LayoutResetTask implements Runnable {
    public final MicSetupUI ui;

    public LayoutResetTask(final MicSetupUI controller) {
        this.ui = controller;
    }

    @Override
    public void run() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        ui.propertiesOverlayButton.setLayoutParams(params);
    }
}
