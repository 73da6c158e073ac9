/*
 * Reports success to the listener, if set: onStart, then onResult with "Pass" and the updater's
 * product name, model and firmware name.
 */
package firmware.update;

public class ReportPassTask implements Runnable {
  public final FwUpdater updater;

  public ReportPassTask(FwUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    if (updater.callback != null) {
      updater.callback.onStart();
      updater.callback.onResult("Pass", updater.productName, updater.model, updater.fwName);
    }
  }
}
