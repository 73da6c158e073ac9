package app.camera.presenter;

public interface RecorderUi {

    /**
     * The screen's host: screen orientation, restarts and the screens it opens.
     */
    public interface Callback {
        void lockPortrait();

        void suppressRestart();

        void allowRestart();

        void unlockOrientation();

        void openMicSetup();

        void openPlayer(String path);

        void openSettings(String cameraId, boolean frontCamera);

        boolean hasFocus();

        boolean isPortraitLocked();

    }

}
