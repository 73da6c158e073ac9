/*
 * A Runnable that dismisses the progress dialog it was given; onRestart posts it to close that
 * dialog five seconds later.
 */
package app.base;

import app.ui.progress.ProgressDialogHelper;

public class DeferredAction implements Runnable {

    public final ProgressDialogHelper progress;

    public DeferredAction(AppForegroundActivity activity, ProgressDialogHelper progress) {
        this.progress = progress;
    }

    @Override
    public void run() {
        progress.dismissProgress();
    }
}
