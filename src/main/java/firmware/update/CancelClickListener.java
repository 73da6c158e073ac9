/*
 * On a button tap, casts the dialog's cancelListener to FwUpdater.DeviceFilter and calls onStop on
 * that filter's owner state.
 */
package firmware.update;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {
  public final ProgressDialog dialog;

  public CancelClickListener(ProgressDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    FwUpdater.DeviceFilter filter = (FwUpdater.DeviceFilter) dialog.cancelListener;
    filter.owner.state.onStop();
  }
}
