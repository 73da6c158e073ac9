package app.mic.control;

public interface ControlSurface {
    /**
     * Opens the preset list for the connected microphone and its firmware and DSP versions.
     */
    interface ControlCallback{
        void startPresetSelect(String micShortName,String fwVersion,String dspVersion);
    }
}
