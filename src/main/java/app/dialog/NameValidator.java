package app.dialog;

import b.b.k.h;

/**
 * Subclasses only handle valid and invalid names, because cancelling does nothing by default.
 */
public abstract class NameValidator implements FileDialogs.RenameListener {

    @Override
    public void onCancel(h dialog, String name) {
        // Nothing to do on cancel by default.
    }
}
