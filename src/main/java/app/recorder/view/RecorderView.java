/*
 * Screen contract the recorder presenter drives: setters for audio format, bit and sample rates,
 * video quality, storage directories, front camera and delay, plus lifecycle hooks and a listener
 * slot. VideoQualityData pairs a quality value with an index.
 */
package app.recorder.view;

import java.io.File;
import java.util.List;

public interface RecorderView {

    void setCurrentAudioFormatIndex(int format);

    void setBitRates(int[] bitRates);

    void setSampleRates(int[] sampleRates);

    void setSelectedSampleRateIndex(int index);

    void setCurrentVideoQualityIndex(int videoQualityIndex);

    void setVideoQualityData(List<VideoQualityData> qualities);

    void setCurrentDirectoryIndex(int currentDirectoryIndex);

    void setStorageDirectoryList(File[] directories);

    void setFrontCameraEnabled(boolean enabled);

    void setDelay(int delay);

    void setListener(RecorderViewListener listener);

    void onStart();

    void onStop();

    void onRecordingFinished();

    interface RecorderViewListener {

    }

    class VideoQualityData {

        public int value;
        public int index;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || o.getClass() != VideoQualityData.class) {
                return false;
            }
            VideoQualityData expected = (VideoQualityData) o;
            return expected.index == this.index && expected.value == this.value;
        }
    }
}
