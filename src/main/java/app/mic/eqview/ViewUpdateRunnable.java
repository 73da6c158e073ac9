/*
 * Runnable that tells the UI's level meter to update its maximum.
 */
package app.mic.eqview;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class ViewUpdateRunnable implements Runnable { @Override public void run() { ui.levelMeter.updateMax(); }
    public final MicSetupUI ui;
    public ViewUpdateRunnable(MicSetupUI ui) { this.ui = ui;
    }

}
