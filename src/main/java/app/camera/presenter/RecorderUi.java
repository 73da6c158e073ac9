package app.camera.presenter;

public interface RecorderUi {

    /**
     * Lifecycle callbacks; onSaved also passes an info string and an elapsed flag.
     */
    public interface Callback {
        void onPrepared();

        void suppressRestart();

        void allowRestart();

        void onFinish();

        void onReset();

        void onError(String message);

        void onSaved(String info, boolean elapsed);

        boolean isBusy();

        boolean isReady();

    }

}
