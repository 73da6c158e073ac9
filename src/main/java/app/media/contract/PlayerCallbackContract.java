package app.media.contract;

/**
 * This specifies the callbacks of the player presenter.
 */
public interface PlayerCallbackContract {

    /**
     * Notified when the player has been closed.
     */
    interface CompletionListener {
        /**
         * Called after the player view has been released.
         */
        void onFinished();
    }

    /**
     * Volume callbacks of the player screen.
     */
    interface PlayerNavigator{
        void onVolumeReset();

        void onVolumeChanged(int volume);
    }
}
