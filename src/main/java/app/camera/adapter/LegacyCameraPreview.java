/*
 * Camera2 adapter variant that turns off delayed device changes on its recorder controller and
 * drops 2160 from the resolutions it offers.
 */
package app.camera.adapter;

import android.content.Context;
import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;

public class LegacyCameraPreview extends Camera2Adapter {

    public LegacyCameraPreview(final Context context, AudioLevelProvider mediaManager) {
        super(context, mediaManager);
        ((MediaRecorderController) recorderController).delayDeviceChange = false;
    }

    @Override
    public void loadResolutions() {
        super.loadResolutions();
        // A boxed Integer selects remove(Object), so the entry equal to 2160 goes rather than a
        // position.
        availableResolutions.remove(Integer.valueOf(2160));
    }
}
