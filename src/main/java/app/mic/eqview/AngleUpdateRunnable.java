/*
 * Sets the UI's stereo width view to a fixed angle, then copies that view's angleAt result for the
 * same angle into the hidden stereo width text field.
 */
package app.mic.eqview;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class AngleUpdateRunnable implements Runnable {
    public final int angle;
    public final MicSetupUI ui;
    public AngleUpdateRunnable(MicSetupUI ui, int angle) { this.ui = ui;
        this.angle = angle; }

    @Override
    public void run() {
        ui.stereoWidthView.setAngle(angle);
        ui.invisibleStereoWidthValue.setText(String.valueOf(ui.stereoWidthView.angleAt(angle)));
    }
}
