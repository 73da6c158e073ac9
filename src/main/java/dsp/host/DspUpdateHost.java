/*
 * Declares the callback through which update progress, messages, completion and errors are
 * reported.
 */
package dsp.host;

import firmware.update.FwUpdater.UpdateError;

public interface DspUpdateHost {

    interface UpdateListener {
        void update(int progress);
        void update(String message);
        void finished();
        void showError(UpdateError error);
    }
}
