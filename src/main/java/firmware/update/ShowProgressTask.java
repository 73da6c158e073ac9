/*
 * Opens the update progress dialog once and does nothing when ui is already set. It starts at 0 of
 * 100 with the warning message, an empty button label and no way to cancel until EnableCancelTask
 * runs.
 */
package firmware.update;

import com.galrera.motiv.video.R;

public class ShowProgressTask implements Runnable {
  public final FwUpdater updater;

  public ShowProgressTask(FwUpdater updater) { this.updater = updater; }

  @Override
  public void run() {
    if (updater.ui == null) {
      updater.ui = new ProgressDialog(updater.context, true);
      updater.ui.titleView.setText(updater.context.getString(R.string.txt_firmware_update_title));
      updater.ui.setMessage(updater.context.getString(R.string.txt_firmware_update_warning_message));
      updater.ui.setCancelable(false);
      updater.ui.cancelButton.setText("");
      updater.ui.progressBar.setIndeterminate(false);
      updater.ui.setCanceledOnTouchOutside(false);
      updater.ui.setProgress(0);
      updater.ui.progressBar.setMax(100);
      updater.ui.show();
    }
  }
}
