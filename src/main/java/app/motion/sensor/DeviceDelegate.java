/*
 * Picks one concrete Recorder for the running device at construction and then forwards every
 * Recorder call to it. The choice depends only on the manufacturer and model strings from Build,
 * and each candidate gets the same Context and AudioLevelProvider. Beyond the delegate reference
 * the wrapper keeps no state of its own, so callers can use it wherever a Recorder is expected
 * without knowing which implementation sits behind it.
 */
package app.motion.sensor;

import android.content.Context;
import android.os.Build;

import app.camera.adapter.Camera2Adapter;
import app.camera.adapter.Camera2Preview;
import app.camera.adapter.ContinuousFocusPreview;
import app.camera.adapter.LegacyCameraPreview;
import app.camera.adapter.TouchFocusPreview;
import app.camera.presenter.Recorder;
import app.audio.level.AudioLevelProvider;

import java.util.List;

/**
 * Delegates [Recorder] calls to the appropriate implementation
 * based on the device manufacturer and model.
 *
 * Selection logic (in order):
 * 1. Google Pixel XL                          → LegacyCameraPreview
 * 2. Samsung SM-G965U1, SM-N960U, SM-G960U1   → TouchFocusPreview
 * 3. Samsung SM-N975U1                        → ContinuousFocusPreview
 * 4. Other Samsung                            → Camera2Preview
 * 5. All others                               → Camera2Adapter
 *
 *
 * @see Recorder
 */
public class DeviceDelegate implements Recorder {

    /**
     * Set once by the constructor. Because it is public it can be swapped later, and every
     * forwarding method then goes to the new object with no fresh selection.
     */
    public Recorder delegate;

    public DeviceDelegate(Context context, AudioLevelProvider audioLevelProvider) {
        delegate = selectDelegate(context, audioLevelProvider);
    }

    /**
     * Returns a new instance on each call and never null, because every branch ends in a return.
     * So exactly one implementation is built per DeviceDelegate.
     */
    private Recorder selectDelegate(Context context, AudioLevelProvider audioLevelProvider) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The Google check is case-sensitive on both strings, unlike the Samsung checks below. A
        // device reporting "google" or "pixel xl" skips this branch and, not being Samsung, ends
        // up with Camera2Adapter.
        if ((manufacturer.equals("Google") && model.equals("Pixel XL"))) {
            return new LegacyCameraPreview(context, audioLevelProvider);
        } else if (manufacturer.equalsIgnoreCase("samsung")) {
            // Model names are compared ignoring case, so "sm-g965u1" matches just as "SM-G965U1"
            // does.
            if (model.equalsIgnoreCase("SM-G965U1") ||
                    model.equalsIgnoreCase("SM-N960U") ||
                    model.equalsIgnoreCase("SM-G960U1")) {
                return new TouchFocusPreview(context, audioLevelProvider);
            } else if (model.equalsIgnoreCase("SM-N975U1")) {
                return new ContinuousFocusPreview(context, audioLevelProvider);
            } else {
                // Every Samsung model not listed above lands here, so Samsung devices never reach
                // Camera2Adapter.
                return new Camera2Preview(context, audioLevelProvider);
            }
        }

        // Reached for every non-Samsung device except the exact Google Pixel XL match, including
        // other Pixel models.
        return new Camera2Adapter(context, audioLevelProvider);
    }

    /**
     * Each Recorder method below passes its arguments straight through and returns the delegate's
     * result unchanged. The wrapper adds no checks, ordering or state, so any call-order rules are
     * those of the chosen implementation.
     */
    @Override public void start() { delegate.start(); }
    @Override public void onPause() { delegate.onPause(); }
    @Override public boolean isRecording() { return delegate.isRecording(); }
    @Override public void release() { delegate.release(); }
    @Override public void stop() { delegate.stop(); }
    @Override public void setBitrate(int bitrate) { delegate.setBitrate(bitrate); }
    @Override public void resume() { delegate.resume(); }
    @Override public String getCameraId() { return delegate.getCameraId(); }
    @Override public int getResolution() { return delegate.getResolution(); }
    @Override public List<Integer> getSupportedFps(int resolution) { return delegate.getSupportedFps(resolution); }
    @Override public void setResolution(int resolution) { delegate.setResolution(resolution); }
    @Override public void setFps(int fps) { delegate.setFps(fps); }
    @Override public void prepare() { delegate.prepare(); }
    @Override public void pause() { delegate.pause(); }
    @Override public void setOutputPath(String outputPath) { delegate.setOutputPath(outputPath); }
    @Override public List<Integer> getSupportedResolutions() { return delegate.getSupportedResolutions(); }
    @Override public void selectCamera(String cameraId) { delegate.selectCamera(cameraId); }
    @Override public float getMaxZoom() { return delegate.getMaxZoom(); }
    @Override public int getFps() { return delegate.getFps(); }
    @Override public boolean hasFlash() { return delegate.hasFlash(); }
    @Override public int getSampleRate() { return delegate.getSampleRate(); }
    @Override public void setSampleRate(int sampleRate) { delegate.setSampleRate(sampleRate); }
    @Override public boolean isFrontCamera() { return delegate.isFrontCamera(); }
    @Override public float getMinZoom() { return delegate.getMinZoom(); }
    /**
     * The listener is handed only to the current delegate; if delegate is replaced later, this
     * class does not pass the listener on again.
     */
    @Override public void setListener(Recorder.RecorderListener listener) { delegate.setListener(listener); }
    @Override public void setSettings(Recorder.RecorderSettings settings) { delegate.setSettings(settings); }
    @Override public void switchCamera() { delegate.switchCamera(); }
    @Override public void setVideoSize(int width, int height) { delegate.setVideoSize(width, height); }
    @Override public void setZoom(float zoom) { delegate.setZoom(zoom); }
    @Override public void setFocusPoint(float x, float y) { delegate.setFocusPoint(x, y); }
    @Override public void setPreviewSize(int width, int height) { delegate.setPreviewSize(width, height); }
    @Override public void focusAt(float x, float y) { delegate.focusAt(x, y); }
    @Override public void setExposurePoint(float x, float y) { delegate.setExposurePoint(x, y); }
    @Override public List<Integer> getAudioSampleRates() { return delegate.getAudioSampleRates(); }
    @Override public List<Integer> getBitRates() { return delegate.getBitRates(); }
    @Override public boolean isFlashOn() { return delegate.isFlashOn(); }
    @Override public boolean isSupported() { return delegate.isSupported(); }
    @Override public float getZoomLevel() { return delegate.getZoomLevel(); }
    @Override public int getAudioBitRate() { return delegate.getAudioBitRate(); }
    @Override public int getExposure() { return delegate.getExposure(); }
    @Override public int getMaxExposure() { return delegate.getMaxExposure(); }
    @Override public int getMinExposure() { return delegate.getMinExposure(); }
    @Override public void cancel() { delegate.cancel(); }
    @Override public void close() { delegate.close(); }
    @Override public void deactivate() { delegate.deactivate(); }
    @Override public void flush() { delegate.flush(); }
    @Override public void lockAutoExposureDelayed(int delay) { delegate.lockAutoExposureDelayed(delay); }
    @Override public void registerAudioDeviceCallback() { delegate.registerAudioDeviceCallback(); }
    @Override public void reset() { delegate.reset(); }
    @Override public void resetPreview() { delegate.resetPreview(); }
    @Override public void setExposureCompensation(int compensation) { delegate.setExposureCompensation(compensation); }
    @Override public void setFlash(boolean enabled) { delegate.setFlash(enabled); }
    @Override public void startRecording() { delegate.startRecording(); }
}
