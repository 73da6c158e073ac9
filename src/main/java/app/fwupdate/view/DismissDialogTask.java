/*
 * Runnable that dismisses the update dialog held by a MainViewFwUpdate.UpdateDialogHelper and
 * clears the reference, since the helper shows a new dialog only while that reference is null.
 */
package app.fwupdate.view;

public class DismissDialogTask implements Runnable {
    public final MainViewFwUpdate.UpdateDialogHelper dialogHolder;

    @Override
    public void run() {
        if (dialogHolder.updateDialog != null) {
            dialogHolder.updateDialog.dismiss();
            dialogHolder.updateDialog = null;
        }
    }

    public DismissDialogTask(MainViewFwUpdate.UpdateDialogHelper dialogHolder) {
        this.dialogHolder = dialogHolder;
    }
}
