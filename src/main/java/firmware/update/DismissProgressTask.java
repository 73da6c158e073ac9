/*
 * Closes the progress dialog if it is showing, then clears updater.ui so later UI tasks skip it.
 */
package firmware.update;

public class DismissProgressTask implements Runnable {
  public final FwUpdater updater;

  public DismissProgressTask(FwUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    if (updater.ui != null && updater.ui.isShowing()) {
      updater.ui.dismiss();
    }
    updater.ui = null;
  }
}
