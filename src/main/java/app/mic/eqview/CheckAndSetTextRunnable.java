/*
 * Selects one radio button in the SM7B filter group and sets the matching EQ value text, with the
 * UI's radio listener flag cleared while the selection changes.
 */
package app.mic.eqview;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class CheckAndSetTextRunnable implements Runnable {
    public final int checkId;
    public final String text;
    public final MicSetupUI ui;
    public CheckAndSetTextRunnable(MicSetupUI ui, int checkId, String text) {
        this.ui = ui;
        this.checkId = checkId;
        this.text = text;
    }

    @Override
    public void run() {
        // The flag is false during check(), so code that tests radioListenersEnabled can tell this
        // programmatic selection apart from a user's. It is set back to true after the text
        // update.
        ui.radioListenersEnabled = false;
        ui.sm7bFilterGroup.check(this.checkId);
        ui.sm7bEqValueText.setText(this.text);
        ui.radioListenersEnabled = true;
    }
}
