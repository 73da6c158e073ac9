/*
 * Sizes the properties overlay button so it covers the scroll view's content. Its height becomes
 * the measured height of the scroll view's first child, and its width becomes the full display
 * width in pixels. Because it reads measured sizes, it needs to run after layout has measured that
 * content.
 */
package app.mic.eqview;

import android.content.res.Resources;
import android.widget.RelativeLayout;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class ResizeVideoRunnable implements Runnable {
    public final MicSetupUI ui;
    public ResizeVideoRunnable(MicSetupUI ui) { this.ui = ui;
    }

    @Override
    public void run() {
        // Both dimensions are overwritten below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int scrollHeight = ui.scrollView.getChildAt(0).getMeasuredHeight();
        // Overlay takes the scroll content's height and the full screen width.
        params.height = scrollHeight;
        params.width = Resources.getSystem().getDisplayMetrics().widthPixels;
        ui.propertiesOverlayButton.setLayoutParams(params);
    }
}
