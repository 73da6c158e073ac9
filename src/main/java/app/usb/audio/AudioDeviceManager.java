/*
 * Process-wide holder of the active audio device and of two registries, device observers and
 * active recorders; notifyRecorders walks the recorders after a USB permission answer.
 */
package app.usb.audio;

import android.content.Context;

import app.camera.presenter.MainScreenPresenter;

import java.util.HashSet;

public class AudioDeviceManager implements DeviceHost {

    /**
     * Told when the active device changes. Observers implement the event under either of its two
     * names; the manager's users call onDeviceChanged.
     */
    public interface DeviceObserver {

        default void onDeviceChanged(AudioDevice device) {
            onDeviceAttached(device);
        }

        default void onDeviceAttached(AudioDevice device) {
        }

    }

    public interface ActiveRecorder {

    }

    public static final AudioDeviceManager INSTANCE;

    /**
     * UsbAudioDevice's ready handler reads this through a presenter and casts it to
     * DefaultAudioDevice.
     */
    public AudioDevice activeDevice;
    public Context context;

    public HashSet<DeviceObserver> observers = new HashSet<>();
    public HashSet<ActiveRecorder> recorders = new HashSet<>();

    static {
        INSTANCE = new AudioDeviceManager();
    }

    /**
     * Every recorder must be a MainScreenPresenter or the cast throws. All get pendingStart and a
     * fresh start time whatever the answer; on a grant the orientation is restored and, for a
     * locked microphone passing either of the two model checks, a 4000 ms countdown is shown.
     */
    public void notifyRecorders(boolean granted) {
        for (ActiveRecorder recorder : recorders) {
            MainScreenPresenter presenter = (MainScreenPresenter) recorder;
            presenter.pendingStart = true;
            presenter.sessionStartTime = System.currentTimeMillis();
            if (granted) {
                presenter.view.setOrientation(presenter.lastOrientation);
                if (presenter.isMicrophoneLocked() && (presenter.isMv88PlusMicrophone() || presenter.isMv7Microphone())) {
                    presenter.view.showCountdown(4000L);
                }
            }
        }
    }
}
