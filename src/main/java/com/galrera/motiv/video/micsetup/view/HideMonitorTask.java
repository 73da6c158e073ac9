/*
 * Posted to a Handler by MicSetupUI, this Runnable hides the monitor mix container when the
 * handler reaches it.
 */
package com.galrera.motiv.video.micsetup.view;

import android.view.View;

public class HideMonitorTask implements Runnable {
    public final MicSetupUI micSetupUI;

    public HideMonitorTask(MicSetupUI micSetupUI) {

        this.micSetupUI = micSetupUI;
    }

    @Override
    public void run() {
        micSetupUI.monitorContainer.setVisibility(View.GONE);
    }
}
