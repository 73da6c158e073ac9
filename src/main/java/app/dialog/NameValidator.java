package app.dialog;

import androidx.appcompat.app.AlertDialog;

/**
 * Subclasses only handle valid and invalid names, because cancelling does nothing by default.
 */
public abstract class NameValidator implements FileDialogs.RenameListener {

    @Override
    public void onCancel(AlertDialog dialog, String name) {
        // Nothing to do on cancel by default.
    }
}
