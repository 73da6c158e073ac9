package app.camera.presenter;

import java.util.List;

/**
 * Contract between the presenter and a camera recorder, covering lifecycle, output settings, zoom,
 * focus and flash.
 */
public interface Recorder {
    void start();

    void onPause();

    boolean isPaused();

    boolean isRecording();

    void release();

    void stop();

    void setBitrate(int bitrate);

    void resume();

    String getCameraId();

    void setOrientation(int orientation);

    int getResolution();

    void stopPreview();

    void setAudioEnabled(boolean enabled);

    List<Integer> getSupportedFps();

    int getVideoWidth();

    int getVideoHeight();

    void setResolution(int resolution);

    void setFps(int fps);

    void prepare();

    boolean isPrepared();

    List<Integer> getSupportedSampleRates();

    void pause();

    void setOutputPath(String path);

    /**
     * Frame rates for one resolution, unlike getSupportedFps, which takes no resolution.
     */
    List<Integer> getFpsForResolution(int resolution);

    List<Integer> getSupportedResolutions();

    void selectCamera(String id);

    void onResume();

    float getZoom();

    float getMaxZoom();

    int getFps();

    int getBitrate();

    boolean hasFlash();

    int getSampleRate();

    void setSampleRate(int sampleRate);

    int getOrientation();

    boolean isFrontCamera();

    float getMinZoom();

    void setListener(RecorderListener listener);

    void resetFocus();

    void setSettings(RecorderSettings settings);

    /**
     * Takes a numeric index, unlike selectCamera, which takes a camera id string.
     */
    void switchCamera(int index);

    void setVideoSize(int width, int height);

    void setZoom(float zoom);

    void setFocusPoint(float x, float y);

    void setPreviewSize(int width, int height);

    void focusAt(float x, float y);

    void setExposurePoint(float x, float y);

    void toggleFlash();

    void startPreview();

    void takePicture();

    void startContinuousFocus();

    void restartPreview();

    void cancelFocus();

    /**
     * Declares no methods, so implementing it adds no obligations.
     */
    public interface RecorderListener {

    }

    public interface RecorderSettings {

    }
}
