/*
 * On a layout pass, finds the stereo pager page tagged 0, stores its stereo width view in the UI,
 * and registers the UI as that view's listener.
 */
package app.mic.eqview;

import android.view.View;
import android.view.ViewTreeObserver;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.micsetup.view.MicSetupUI;
import com.galrera.motiv.video.micsetup.view.StereoWidthView;

public class StereoWidthLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MicSetupUI ui;

    @Override
    public void onGlobalLayout() {
        // Now that we know the View is laid out, we can initialize it.
        View pageView = ui.stereoPager.findViewWithTag(0);
        // findViewWithTag(0) matches the Integer tag that the pager adapter gives page 0. The
        // listener never removes itself, so this lookup and binding repeat on every layout pass.
        ui.stereoWidthView = (StereoWidthView) pageView.findViewById(R.id.stereoWidthView);
        ui.stereoWidthView.setListener(ui);
    }

    public StereoWidthLayoutListener(MicSetupUI ui) { this.ui = ui; }

}
