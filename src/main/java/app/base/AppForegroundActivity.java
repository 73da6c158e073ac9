/*
 * Restarts the app's active USB audio device when the app comes back from the background. onStop
 * decides whether the whole app has left the foreground and stores the answer in backgrounded. The
 * next onRestart consumes that flag and, unless suppressRestart is set, either reopens the device
 * behind a progress dialog or asks for USB permission.
 */
package app.base;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.ui.progress.ProgressDialogHelper;

import java.util.List;

public abstract class AppForegroundActivity extends AppCompatActivity {

    /**
     * Set from the shared AudioDeviceManager.INSTANCE in onCreate, so it is null before that runs.
     */
    public AudioDeviceManager appState;
    public boolean backgrounded;
    public boolean suppressRestart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = AudioDeviceManager.INSTANCE;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is cleared even when the restart is suppressed, so one trip to the background
        // leads to at most one restart attempt.
        if (backgrounded) {
            backgrounded = false;
            if (suppressRestart) {
                return;
            }
            AudioDevice device = appState.activeDevice;
            if (device != null && device.isSupported()) {
                if (device.hasUsbPermission()) {
                    ProgressDialogHelper progress = new ProgressDialogHelper(this);
                    progress.showProgress();
                    // Handler() uses this thread's looper, and the dialog is dismissed after 5000
                    // ms whether or not close and restart have finished.
                    new Handler().postDelayed(new DeferredAction(this, progress), 5000);
                    device.close();
                    device.restart();
                } else {
                    device.requestPermission();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // backgrounded unless a foreground process of this package is running
        boolean stopped;
        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = mngr.getRunningAppProcesses();
        if (procInfos != null) {
            stopped = true;
            String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo pi : procInfos) {
                if (pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    pi.processName.equals(packageName)) {
                    stopped = false;
                    break;
                }
            }
            backgrounded = stopped;
        } else {
            // A null process list counts as backgrounded, so the next onRestart still tries the
            // device restart.
            backgrounded = true;
        }
    }

    /**
     * onRestart never resets this, so it stays in effect until it is set to false again.
     */
    public void setSuppressRestart(boolean suppress) { suppressRestart = suppress; }
}
