/*
 * Shows a volume seek bar overlay and drives the active audio engine's volume from it and from
 * hardware volume keys. The overlay is added through ViewHost, starts hidden, and hides itself 3 s
 * after the last key press or drag. handleVolumeKey installs a PressKeyAction that steps the
 * volume once and starts a repeater. handleDeviceKey installs a ReleaseKeyAction that removes that
 * repeater. The seek bar listener, the key actions and the repeaters all read and write
 * currentVolume, minVolume, maxVolume and repeatSpeed. The three Handlers bind to the looper of
 * the thread that constructs the controller.
 */
package app.volume;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.audio.dsp.AudioDeviceController;
import app.usb.audio.AudioDeviceManager;
import app.util.FileUtils;

import com.galrera.motiv.video.R;

public class VolumeController {
    public RelativeLayout volumeLayout;
    public SeekBar volumeSeekBar;
    /**
     * Step used by the repeaters: 1 for the press's first step, then 2 once a repeater has run.
     */
    public float repeatSpeed;
    /**
     * Last volume sent to the engine, in engine units; both the seek bar and the key path
     * overwrite it.
     */
    public float currentVolume;
    /**
     * Both zero means the range has not been read yet; handleVolumeKey reads it lazily and retries
     * while it stays zero.
     */
    public float minVolume, maxVolume;
    public final Handler hideHandler = new Handler();
    public final Handler upHandler = new Handler();
    public final Handler downHandler = new Handler();
    public ActionHolder actionHolder = new ActionHolder();

    // region Constructor
    public VolumeController(Context context, ViewHost inflater) {
        // Inflate the layout
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The view is inflated without a parent; ViewHost decides where it is attached.
        View layout = layoutInflater.inflate(R.layout.dialog_volume, null);
        volumeLayout = layout.findViewById(R.id.volume_layout);
        volumeSeekBar = layout.findViewById(R.id.sek_volume);
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener());
        inflater.inflateView(layout);
        volumeLayout.setVisibility(View.GONE);
    }
    // endregion

    // region UI Methods
    public static void showAndScheduleHide(VolumeController controller) {
        // When the overlay is already visible, the pending hide is removed before a new one is
        // posted, so the 3 s count restarts from now and only one hide is queued.
        if (controller.volumeLayout.getVisibility() != View.VISIBLE) {
            // Show volume dialog
            controller.volumeLayout.setVisibility(View.VISIBLE);
            controller.scheduleHide();
        } else {
            // Reschedule hide
            controller.hideHandler.removeCallbacks(controller.hideRunnable);
            controller.scheduleHide();
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks in other methods matches the one that was
     * posted.
     */
    public final Runnable hideRunnable = this::hideLayout;

    public final void hideLayout() {
        volumeLayout.setVisibility(View.GONE);
    }

    public final void scheduleHide() {
        hideHandler.postDelayed(hideRunnable, 3000);
    }

    public class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Throttle state: the time and progress of the last value applied while dragging.
         */
        public long lastUpdateTime;
        public int lastProgress;

        // region Helper Methods
        public final void setVolume(int progress) {
            AudioDeviceController ctrl = AudioDeviceManager.INSTANCE.activeDevice.getEngine();
            if (ctrl != null) {
                float lowestVolume = ctrl.getMinVolume();
                float highestVolume = ctrl.getMaxVolume();
                // Progress as a fraction of the bar, for example 50 of a max of 100 gives 0.5.
                float seekBarProgress = (float) progress / volumeSeekBar.getMax();
                currentVolume = FileUtils.interpolate(highestVolume, lowestVolume, seekBarProgress, lowestVolume);
                ctrl.setVolume(currentVolume);
            }
        }
        // endregion

        // region Listener Methods
        @Override
        public void onProgressChanged(SeekBar seek, int progress, boolean isUserChanged) {
            if (isUserChanged) {
                long currentTime = System.currentTimeMillis();
                // Applies a drag value only after more than 333 ms and a move of more than 10
                // steps. Example: last 40 at t=1000; 55 at t=1400 applies, 48 at t=1400 is
                // skipped. onStopTrackingTouch applies the final value regardless.
                if (currentTime > lastUpdateTime + 333 && Math.abs(progress - lastProgress) > 10) {
                    setVolume(progress);
                    lastProgress = progress;
                    lastUpdateTime = currentTime;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            // The overlay must not hide during a drag; the hide is rescheduled on release.
            hideHandler.removeCallbacks(hideRunnable);
            lastUpdateTime = System.currentTimeMillis();
            lastProgress = arg0.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            scheduleHide();
            setVolume(arg0.getProgress());
        }
        // endregion
    }
    // endregion

    public boolean handleDeviceKey(int keycode, KeyEvent event) {
        if (isVendorDeviceKey(event)) return true;
        // Replacing the holder's action means a volume key here only removes the pending repeater
        // for its direction. It returns false for any other key so the caller can handle it.
        this.actionHolder.action = new ReleaseKeyAction();
        switch(keycode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                actionHolder.action.lowerVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                actionHolder.action.raiseVolume();
                return true;
            default:
                return false;
        }
    }

    public boolean handleVolumeKey(int keycode, KeyEvent event) {
        // read the volume range from the device once
        if (maxVolume == 0 && minVolume == 0) {
            AudioDeviceController ctrl = AudioDeviceManager.INSTANCE.activeDevice.getEngine();
            if (ctrl != null) {
                currentVolume = ctrl.getVolume();
                minVolume = ctrl.getMinVolume();
                maxVolume = ctrl.getMaxVolume();
            }
        }
        // If there is no engine, or it reports a 0..0 range, the key is left to the system and the
        // range is read again on the next key.
        boolean unavailable = maxVolume == 0 && minVolume == 0;
        if (unavailable) {
            // no volume range available, key not handled
            return false;
        }
        if (isVendorDeviceKey(event)) return true;
        this.actionHolder.action = new PressKeyAction();
        switch(keycode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                actionHolder.action.lowerVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                actionHolder.action.raiseVolume();
                return true;
            default:
                return false;
        }
    }


    public class ActionHolder {
        public KeyAction action;
    }

    /**
     * Runs on upHandler. When a press posts it at 0 ms, it adds 1 more, then 2 every 50 ms, about
     * 40 units per second, until a ReleaseKeyAction removes it.
     */
    public Runnable upRepeater = new Runnable() {
        public void run() {
            adjustVolume(repeatSpeed);
            repeatSpeed = 2f;
            upHandler.postDelayed(this, 50);
        }
    };

    public Runnable downRepeater = new Runnable() {
        public void run() {
            adjustVolume(-repeatSpeed);
            repeatSpeed = 2f;
            downHandler.postDelayed(this, 50);
        }
    };

    public interface KeyAction {
        void raiseVolume();
        void lowerVolume();
    }

    public abstract class BaseKeyAction implements KeyAction {
    }

    public class PressKeyAction extends BaseKeyAction {
        @Override
        public void raiseVolume() {
            // Reset to 1 so each press starts with fine steps before the repeater speeds up.
            repeatSpeed = 1f;
            VolumeController.showAndScheduleHide(VolumeController.this);
            adjustVolume(repeatSpeed);
            upHandler.postDelayed(upRepeater, 0);
        }

        @Override
        public void lowerVolume() {
            repeatSpeed = 1f;
            VolumeController.showAndScheduleHide(VolumeController.this);
            adjustVolume(-repeatSpeed);
            downHandler.postDelayed(downRepeater, 0);
        }
    }

    public class ReleaseKeyAction extends BaseKeyAction {

        @Override
        public void raiseVolume() {
            upHandler.removeCallbacks(upRepeater);
        }

        @Override
        public void lowerVolume() {
            downHandler.removeCallbacks(downRepeater);
        }
    }

    // key events from devices with this USB vendor id are consumed
    public final boolean isVendorDeviceKey(KeyEvent event) {
        return event.getDevice() != null &&
                event.getDevice().getVendorId() == 5357;
    }

    /**
     * Adds change, clamps to [minVolume, maxVolume], and only then pushes the value to the seek
     * bar and the engine. Example: current 98, max 100, change +5 gives 100. The next +2 stays at
     * 100, equals the previous value, and is skipped.
     */
    public final void adjustVolume(float change) {
        AudioDeviceController ctrl = AudioDeviceManager.INSTANCE.activeDevice.getEngine();
        if (ctrl != null) {
            float previousVolume = currentVolume;
            currentVolume += change;

            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            } else {
                if (currentVolume < minVolume) {
                    currentVolume = minVolume;
                }
            }

            // only update when the volume moved, the clamped endpoint included
            if (currentVolume != previousVolume && maxVolume != minVolume) {
                int volumeSteps = volumeSeekBar.getMax();
                // Example: min -60, max 0, current -30, bar max 100 gives 0.5 × 100 = 50; the cast
                // truncates toward zero.
                int progress = (int) ((currentVolume - minVolume) / (maxVolume - minVolume) * volumeSteps);

                // Set in code, so onProgressChanged sees isUserChanged false and does not feed the
                // value back to the engine.
                volumeSeekBar.setProgress(progress);

                ctrl.setVolume(currentVolume);
            }
        }
    }

    public interface ViewHost {
        void inflateView(View view);
    }
}
