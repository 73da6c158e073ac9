/*
 * Click handler for a button that cancels the dialog given to its constructor.
 */
package app.files;

import android.app.AlertDialog;
import android.view.View;

public class CancelClickListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public CancelClickListener(FileManager manager, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.cancel();
    }
}
