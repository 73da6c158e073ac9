/*
 * Makes the open dialog cancellable: a new DeviceFilter becomes its cancelListener before the
 * button gets a CancelClickListener, which reads that field on each click.
 */
package firmware.update;

public class EnableCancelTask implements Runnable {
  public final FwUpdater updater;

  public EnableCancelTask(FwUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    if (updater.ui != null) {
      updater.ui.cancelListener = updater.new DeviceFilter();
      updater.ui.cancelButton.setOnClickListener(new CancelClickListener(updater.ui));
      updater.ui.setCancelable(true);
      updater.ui.setCanceledOnTouchOutside(true);
    }
  }
}
