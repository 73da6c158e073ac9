/*
 * Contract for the camera recorder the presenter drives. It covers lifecycle calls such as
 * prepare, start, pause, resume, stop and release, and capture settings from resolution, frame
 * rate and bitrate to zoom, exposure, focus and flash. It also has queries for the values a device
 * supports. Two nested callbacks run the other way: RecorderListener gets interruption notices and
 * frame-rate text, and RecorderSettings shows a screen.
 */
package app.camera.presenter;

import java.util.List;

public interface Recorder {
    void start();

    void onPause();

    boolean isRecording();

    void release();

    void stop();

    void setBitrate(int bitrate);

    void resume();

    String getCameraId();

    /**
     * Uses the same int form as getSupportedFps, a frame height.
     */
    int getResolution();

    /**
     * Frame rates offered at one resolution (a frame height).
     */
    List<Integer> getSupportedFps(int resolution);

    void setResolution(int resolution);

    void setFps(int fps);

    void prepare();

    void pause();

    void setOutputPath(String path);

    List<Integer> getSupportedResolutions();

    /**
     * Takes a camera id in the same string form that getCameraId returns.
     */
    void selectCamera(String id);

    float getMaxZoom();

    int getFps();

    boolean hasFlash();

    int getSampleRate();

    void setSampleRate(int sampleRate);

    boolean isFrontCamera();

    float getMinZoom();

    void setListener(RecorderListener listener);

    void setSettings(RecorderSettings settings);

    /**
     * Toggles between the front and back camera.
     */
    void switchCamera();

    void setVideoSize(int width, int height);

    void setZoom(float zoom);

    void setFocusPoint(float x, float y);

    void setPreviewSize(int width, int height);

    void focusAt(float x, float y);

    void setExposurePoint(float x, float y);

    List<Integer> getAudioSampleRates();

    List<Integer> getBitRates();

    boolean isFlashOn();

    boolean isSupported();

    float getZoomLevel();

    int getAudioBitRate();

    int getExposure();

    int getMaxExposure();

    int getMinExposure();

    void cancel();

    void close();

    void deactivate();

    void flush();

    void lockAutoExposureDelayed(int delay);

    void registerAudioDeviceCallback();

    void reset();

    void resetPreview();

    void setExposureCompensation(int compensation);

    void setFlash(boolean enabled);

    void startRecording();

    /**
     * The presenter as the recorder's listener.
     */
    public interface RecorderListener {

        void onRecordingInterrupted();

        void setFpsText(int value);
    }

    public interface RecorderSettings {

        void showScreen();
    }
}
