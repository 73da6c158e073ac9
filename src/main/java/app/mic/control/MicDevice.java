/*
 * Groups device option enums: six beam widths from 60 to 135 degrees in 15-degree steps, five
 * stereo modes including UNKNOWN, five microphone models, and an empty listener.
 */
package app.mic.control;

public interface MicDevice {

    public static enum BeamWidth {
        WIDTH_60_DEG,
        WIDTH_75_DEG,
        WIDTH_90_DEG,
        WIDTH_105_DEG,
        WIDTH_120_DEG,
        WIDTH_135_DEG;
    }

    public static enum StereoMode {
        LR_STEREO,
        MONO,
        BI_DIRECTIONAL,
        MS_RAW,
        UNKNOWN;
    }

    public static enum MicModel {
        MV7,
        MV88PLUS,
        MVI,
        MV5,
        MV51
    }

    interface DeviceListener {
    }
}
