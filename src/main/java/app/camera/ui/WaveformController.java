/*
 * Puts the waveform view in mode true and prepares two sample slots, each with its own
 * SmoothingFilter configured with 60, 0.0f and 0.2f.
 */
package app.camera.ui;

import app.motion.sensor.SmoothingFilter;

import com.galrera.motiv.video.mainscreen.view.WaveformView;

public class WaveformController {

    public final float[] samples;
    public SmoothingFilter[] meters;
    public WaveformView waveform;

    public WaveformController(WaveformView waveformView) {
        this.samples = new float[2];
        this.waveform = waveformView;
        waveformView.setMode(true);
        this.meters = new SmoothingFilter[2];
        for (int i = 0; i < 2; i++) {
            this.meters[i] = new SmoothingFilter();
            this.meters[i].configure(60, 0.0f, 0.2f);
        }
    }
}
