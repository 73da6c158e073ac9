/*
 * Dialog button handler that cancels whichever dialog reports the click, so one instance can serve
 * several dialogs.
 */
package app.files;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(FileManager manager) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
