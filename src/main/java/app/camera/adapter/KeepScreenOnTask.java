/*
 * Runnable that lets the screen turn off again by clearing the keep-screen-on flag from the window
 * of the adapter's context, which must be an Activity.
 */
package app.camera.adapter;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class KeepScreenOnTask implements Runnable {
    public final Camera2Adapter preview;

    public KeepScreenOnTask(Camera2Adapter preview) {
        this.preview = preview;
    }

    @Override
    public void run() {
        Window window = ((Activity) preview.context).getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
