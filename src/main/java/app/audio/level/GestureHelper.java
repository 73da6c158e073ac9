/*
 * Drives a per-frame level meter. start registers a Choreographer callback. doFrame reads a level,
 * normalizes it, hands it to the listener and re-posts itself, so it fires every frame until stop
 * removes it.
 */
package app.audio.level;

import android.view.Choreographer;

public class GestureHelper implements Choreographer.FrameCallback, FrameLevelListener {

    public Listener listener;

    public GestureHelper(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void stop() {
        Choreographer.getInstance().removeFrameCallback(this);
    }

    public void doFrame(long j) {
        AudioLevelSource recorder = AudioLevelProvider.INSTANCE.source;
        float f = 0.0f;
        if (recorder != null) {
            // Assumes the provider's source is a MediaRecorderController. While it records, the
            // MediaRecorder amplitude is used; otherwise the record thread's peakLevel is used, or
            // 0 when there is no thread. Example: 16384 becomes about 0.5.
            MediaRecorderController recorderController = (MediaRecorderController) recorder;
            if (recorderController.recording) {
                f = recorderController.mediaRecorder.getMaxAmplitude();
            } else {
                AudioRecordThread recordThread = recorderController.recordThread;
                if (recordThread != null) {
                    f = recordThread.peakLevel;
                }
            }
            // Normalize the 16-bit amplitude to 0..1
            f /= 32767.0f;
        }
        this.listener.onLevel(f);
        // Re-posting is what keeps the meter running; without it only one frame would be reported.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
