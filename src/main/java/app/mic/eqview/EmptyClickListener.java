/*
 * Click listener that does nothing on click; the UI passed to its constructor is not stored.
 */
package app.mic.eqview;

import android.view.View;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class EmptyClickListener implements View.OnClickListener {
    public EmptyClickListener(MicSetupUI ui) {

    }

    @Override
    public void onClick(View v) {

    }
}
