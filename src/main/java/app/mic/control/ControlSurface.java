package app.mic.control;

public interface ControlSurface {
    /**
     * Receives a preset choice together with the preset name that was active before it.
     */
    interface ControlCallback{
        void onPresetSelected(String cartridgeType,String newPresetName,String currentPresetName);
    }
}
