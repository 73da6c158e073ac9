package app.media.contract;

/**
 * This specifies the contract between the audio device and the presenter.
 */
public interface PlayerStateContract {

    /**
     * Receives monitor mix values forwarded from the audio device.
     */
    interface ProgressListener {

        /**
         * @param monitorMix monitor mix reported to the player
         */
        void onMonitorMixChanged(int monitorMix);
    }
}
