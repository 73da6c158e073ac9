/*
 * Declares the confirm-or-cancel callback pair that RecorderPresenter keeps as its listener.
 */
package app.recorder.model;

public interface RecorderCallbacks {

    interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
