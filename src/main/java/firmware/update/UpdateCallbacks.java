/*
 * Declares two nested listener contracts: StatusCallback for cancellability, indeterminate mode
 * and messages, and UpdateListener for start, cancel, result, progress and failure events.
 */
package firmware.update;

public interface UpdateCallbacks {
  public interface StatusCallback {
    void setCancellable(boolean cancellable);
    void setIndeterminate(boolean indeterminate);
    void showMessage(String msg);
  }
  public interface UpdateListener {
    void onStart();
    void onCancel();
    void onResult(String result, String productName, String model, String version);
    void onProgress(int percent);
    void onFail(String result, String code);
  }
}
