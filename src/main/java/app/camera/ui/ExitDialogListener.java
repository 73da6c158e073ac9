/*
 * Dialog button handler that cancels the dialog first and then finishes the host activity,
 * whichever button index arrives.
 */
package app.camera.ui;

import android.content.DialogInterface;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class ExitDialogListener implements DialogInterface.OnClickListener {

    public final MainView view;

    public ExitDialogListener(MainView view) {
        this.view = view;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        this.view.activity.finish();
    }
}
