/*
 * Samples raw PCM in a loop and keeps the largest absolute sample of the latest buffer in
 * peakLevel, which GestureHelper reads while MediaRecorder is not recording. The loop runs only
 * while running is false. A successful startRecording clears it, and releaseThread sets it back to
 * true. A NullPointerException hands recovery to the controller callback.
 */
package app.audio.level;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;

import app.logging.Logs;
import b.t.AppHelpers;

public class AudioRecordThread extends Thread {

    public float peakLevel;

    public final int sourceType;
    public Callback callback;
    public volatile boolean running = true;

    public AudioRecord audioRecord = null;

    public final AudioDeviceInfo device;

    public AudioRecordThread(int i, AudioDeviceInfo audioDeviceInfo) {
        this.sourceType = i;
        this.device = audioDeviceInfo;
    }

    public void run() {
        super.run();
        // Sample rate, channel and encoding arguments match the AudioRecord constructor below, so
        // the buffer size fits the recorder.
        int minBufferSize = AudioRecord.getMinBufferSize(48000, 16, 2);
        AudioDeviceInfo device2 = this.device;
        this.audioRecord = new AudioRecord(this.sourceType, 48000, 16, 2, minBufferSize);
        AudioRecord audioRecord2 = this.audioRecord;
        // Setup proceeds only when getState() returns 1; otherwise running stays true, the loop
        // never runs and the thread ends.
        if (1 == audioRecord2.getState()) {
            if (AppHelpers.canPreferInputDevice()) {
                this.audioRecord.setPreferredDevice(device2);
            }
            try {
                this.audioRecord.startRecording();
                // Reached only if startRecording did not throw; an IllegalStateException leaves
                // running true and skips the loop.
                this.running = false;
            } catch (IllegalStateException unused) {
                Logs.logger.error("AudioRecordThread", "AudioRecorder didn't initialize successfully");
            }
        }
        try {
            while (!this.running) {
                AudioRecord audioRecord3 = this.audioRecord;
                if (audioRecord3 != null && audioRecord3.getState() == 1) {
                    // Each pass gets a fresh buffer and only the first read entries count; a
                    // negative read leaves the peak at 0. Example: samples -300, 120, 2000 give
                    // 2000.
                    short[] samples = new short[minBufferSize];
                    int read = audioRecord3.read(samples, 0, samples.length);
                    double d2 = 0.0d;
                    for (int i = 0; i < read; i++) {
                        if (Math.abs(samples[i]) >= d2) {
                            d2 = Math.abs(samples[i]);
                        }
                    }
                    this.peakLevel = (float) d2;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Callback callback2 = this.callback;
            if (callback2 != null) {
                MediaRecorderController controller = (MediaRecorderController) callback2;
                controller.releaseThread();
                controller.retryCount++;
                // The first and second failures restart the thread; the third sets the count back
                // to 0 and stops retrying.
                if (controller.retryCount < 3) {
                    controller.restartThread();
                } else {
                    controller.retryCount = 0;
                }
            }
        }
    }

    public interface Callback {
    }
}
