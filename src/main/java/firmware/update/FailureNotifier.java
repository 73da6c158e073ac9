/*
 * Posted to the updater's handler on failure. It calls the listener's onCancel, then onResult with
 * "Fail", the product name, the model and fwName. With no listener set it does nothing.
 */
package firmware.update;

public class FailureNotifier implements Runnable {
    private final FwUpdater updater;

    public FailureNotifier(FwUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        UpdateCallbacks.UpdateListener listener = updater.callback;
        if (listener != null) {
            listener.onCancel();
            updater.callback.onResult("Fail", updater.productName, updater.model, updater.fwName);
        }
    }
}
