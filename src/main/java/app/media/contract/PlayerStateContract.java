package app.media.contract;

/**
 * This specifies the contract between the audio device and the presenter.
 */
public interface PlayerStateContract {

    /**
     * Receives position values forwarded from the audio device.
     */
    interface ProgressListener {

        /**
         * @param position position reported to the player
         */
        void onProgress(int position);
    }
}
