/*
 * Switches the progress dialog to its finished look: progress set to 100, bar and percent text
 * hidden, then the completion title, OK label and up-to-date message.
 */
package firmware.update;

import android.view.View;

import com.galrera.motiv.video.R;

public class CompleteTask implements Runnable {
  public final FwUpdater updater;

  public CompleteTask(FwUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    // Does nothing once the dialog has been dismissed and ui cleared.
    if (updater.ui != null) {
      updater.ui.setProgress(100);
      updater.ui.progressBar.setVisibility(View.INVISIBLE);
      updater.ui.progressText.setVisibility(View.INVISIBLE);
      updater.ui.titleView.setText(updater.context.getString(R.string.txt_firmware_update_complete_title));
      updater.ui.cancelButton.setText(updater.context.getString(R.string.txt_ok_button));
      updater.ui.setMessage(updater.context.getString(R.string.txt_firmware_up_to_date_message));
    }
  }
}
