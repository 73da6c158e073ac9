/*
 * Wires the preset details screen. The presenter registers itself as the file loader's listener
 * and pushes the mic name and versions into the details view. The casts require a PresetFileLoader
 * handler and a DetailsUiImpl UI.
 */
package presets.details.presenter;

import app.preset.details.DetailsUi;
import app.preset.details.DetailsUiImpl;

import kotlin.jvm.internal.Intrinsics;

import presets.details.handler.DetailsHandler;
import presets.details.handler.PresetFileLoader;

public final class DetailsPresenterImpl implements DetailsPresenter, DetailsHandler.DetailsListener {

    public final DetailsUi detailsUi;
    public final DetailsHandler detailsHandler;

    public DetailsPresenterImpl(DetailsUi detailsUi, DetailsHandler detailsHandler, String micDSPVersion, String micFWVersion, String micName) {
        // Every argument is required; any null throws before a field is set or the loader is
        // touched.
        if (detailsUi == null) {
            Intrinsics.checkNotNullParameter(detailsUi, "detailsUi");
            throw null;
        }
        if (detailsHandler == null) {
            Intrinsics.checkNotNullParameter(detailsHandler, "detailsHandler");
            throw null;
        }
        if (micDSPVersion == null) {
            Intrinsics.checkNotNullParameter(micDSPVersion, "micDSPVersion");
            throw null;
        }
        if (micFWVersion == null) {
            Intrinsics.checkNotNullParameter(micFWVersion, "micFWVersion");
            throw null;
        }
        if (micName == null) {
            Intrinsics.checkNotNullParameter(micName, "micName");
            throw null;
        }

        this.detailsUi = detailsUi;
        // Registering as the listener right after this is what lets PresetFileLoader bind loaded
        // presets and close the view on a device change.
        this.detailsHandler = detailsHandler;
        ((PresetFileLoader) this.detailsHandler).listener = this;
        ((DetailsUiImpl) this.detailsUi).detailsUiView.setMicDSPVersion(micDSPVersion);
        ((DetailsUiImpl) this.detailsUi).detailsUiView.setMicFWVersion(micFWVersion);
        ((DetailsUiImpl) this.detailsUi).detailsUiView.setCurrentMicName(micName);
    }
}
