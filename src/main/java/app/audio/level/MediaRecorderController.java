/*
 * Chooses the audio input to record from and feeds the level meter. The AudioDeviceCallback
 * derives a device code (3, 11 or 15) and audioDevice from added or remaining inputs. applyDevice
 * turns a changed code into a new active AudioDevice in AudioDeviceManager, stopping the holder
 * listener's recording first and notifying observers. When MediaRecorder is not recording,
 * restartThread runs an AudioRecordThread for peak levels; that thread calls back here on failure
 * so the controller can retry. onInfo rolls output files over through the presenter reached via
 * recorderListener.
 */
package app.audio.level;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import app.audio.device.AudioDeviceListener;
import app.audio.device.AudioFocusHelper;
import app.camera.adapter.Camera2Adapter;
import app.camera.presenter.MainScreenPresenter;
import app.logging.Logs;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.AudioDevice;
import app.usb.audio.BuiltinMicrophone;
import app.usb.audio.ExternalMicrophone;
import app.usb.audio.NoMicrophone;
import app.usb.audio.UsbAudioDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaRecorderController implements AudioLevelSource, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, AudioListenerHolder.Listener, AudioRecordThread.Callback {
    public AudioDeviceInfo audioDevice;
    public AudioManager audioManager;
    public Context context;
    /**
     * -1 means no input has been chosen yet. The device callbacks set 3, 11 or 15, which
     * applyDevice maps to AudioDevice types.
     */
    public int deviceType = -1;
    /**
     * True while mediaRecorder runs; stopRecording and releaseRecorder clear it before stopping,
     * and GestureHelper uses it to pick its level source.
     */
    public boolean recording;
    public MediaRecorder mediaRecorder;
    /**
     * When true, added devices are applied after a 150 ms delay; removals are always applied at
     * once.
     */
    public boolean delayDeviceChange = true;
    public AudioDeviceListener audioFocus;
    public AudioLevelSource.Listener recorderListener;
    public List<Integer> deviceTypes = new ArrayList<>();
    /**
     * AAC bit rates (kbps) the recorder accepted, probed once by Camera2Adapter.loadAudioRates.
     */
    public List<Integer> bitRates = new ArrayList<>();
    public AudioRecordThread recordThread;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive record-thread failures; AudioRecordThread increments it and sets it back
     * to 0 after the third.
     */
    public int retryCount;
    /**
     * restartThread replaces it with a new single-thread executor, and releaseThread shuts it
     * down.
     */
    public ExecutorService executor;
    /**
     * Supplies lastState for change detection in applyDevice; it must be set before a device
     * callback fires, or applyDevice throws a NullPointerException.
     */
    public AudioListenerHolder holder;
    public AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        public void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfoArr) {
            super.onAudioDevicesAdded(audioDeviceInfoArr);
            int length = audioDeviceInfoArr.length;
            int i = 0;
            // Picks the first headset, USB or built-in input among the added devices
            while (i < length) {
                AudioDeviceInfo audioDeviceInfo = audioDeviceInfoArr[i];
                int type = audioDeviceInfo.getType();
                // Type 22 collapses to code 11, so both lead to the same AudioDevice; any other
                // unmatched type moves on to the next entry.
                if (type != 3) {
                    if (type == 11 || type == 22) {
                        MediaRecorderController.this.deviceType = 11;
                    } else if (type == 15) {
                        MediaRecorderController.this.deviceType = 15;
                    } else {
                        i++;
                        continue;
                    }
                    MediaRecorderController.this.audioDevice = audioDeviceInfo;
                    break;
                }
                MediaRecorderController.this.deviceType = 3;
                MediaRecorderController.this.audioDevice = audioDeviceInfo;
                break;
            }
            // deviceType is not reset before the scan, so with no match it keeps its old value;
            // only a still-unset -1 falls back to 15.
            if (MediaRecorderController.this.deviceType == -1) {
                MediaRecorderController.this.deviceType = 15;
            }
            // new Handler() binds to the calling thread's Looper, so the delayed apply runs on the
            // thread that delivered this callback.
            if (MediaRecorderController.this.delayDeviceChange) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MediaRecorderController.applyDevice(MediaRecorderController.this);
                    }
                }, 150);
            } else {
                MediaRecorderController.applyDevice(MediaRecorderController.this);
            }
        }

        public void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfoArr) {
            super.onAudioDevicesRemoved(audioDeviceInfoArr);
            // Candidates are the devices getDevices(1) returns, minus every device of the same
            // type as the first removed entry; any other removed entries are not filtered out.
            List<AudioDeviceInfo> excludeType = MediaRecorderController.this.excludeType(MediaRecorderController.this.audioManager.getDevices(1), audioDeviceInfoArr[0].getType());
            // Defaults to 15 before scanning. Unlike the added path, built-in types are skipped,
            // and audioDevice keeps its previous value when nothing matches.
            MediaRecorderController.this.deviceType = 15;
            Iterator<AudioDeviceInfo> it = excludeType.iterator();
            while (it.hasNext()) {
                AudioDeviceInfo audioDeviceInfo = it.next();
                int type = audioDeviceInfo.getType();
                if (type != 3) {
                    if (type != 11 && type != 22) {
                        continue;
                    }
                    MediaRecorderController.this.deviceType = 11;
                    MediaRecorderController.this.audioDevice = audioDeviceInfo;
                } else {
                    MediaRecorderController.this.deviceType = 3;
                    MediaRecorderController.this.audioDevice = audioDeviceInfo;
                }
                break;
            }
            // Applied immediately, whatever delayDeviceChange says.
            MediaRecorderController.applyDevice(MediaRecorderController.this);
        }
    };

    /**
     * Does nothing when deviceType equals the holder's lastState, so repeated callbacks with the
     * same code cause no restart. Example: lastState -1 and deviceType 15 stop recording, close
     * the active device and install a BuiltinMicrophone.
     */
    public static void applyDevice(MediaRecorderController mediaRecorderController) {
        AudioListenerHolder audioListenerHolder = mediaRecorderController.holder;
        int i = mediaRecorderController.deviceType;
        if (i != audioListenerHolder.lastState) {
            ((MediaRecorderController) audioListenerHolder.listener).stopRecording();
            audioListenerHolder.lastState = i;
            AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
            // The old device is closed before its replacement is chosen; for codes outside the
            // switch, activeDevice is not replaced.
            manager.activeDevice.close();
            AudioDevice device = null;
            switch (i) {
                case -1:
                    device = new NoMicrophone(manager.context);
                    break;
                case 3:
                    device = new ExternalMicrophone(manager.context);
                    break;
                case 11:
                case 22:
                    device = new UsbAudioDevice(manager.context);
                    break;
                case 15:
                    device = new BuiltinMicrophone(manager.context);
                    break;
                default:
                    break;
            }
            if (device != null) {
                manager.activeDevice = device;
            }
            HashSet<AudioDeviceManager.DeviceObserver> listeners = manager.observers;
            // Iterates over an array copy, so observers may add or remove themselves from the set
            // during onDeviceChanged.
            AudioDeviceManager.DeviceObserver[] listenerArray = listeners.toArray(new AudioDeviceManager.DeviceObserver[listeners.size()]);
            for (AudioDeviceManager.DeviceObserver listener : listenerArray) {
                listener.onDeviceChanged(manager.activeDevice);
            }
        }
    }

    /**
     * abandonAudioFocus calls abandonFocus and requestAudioFocus calls requestFocus; audioFocus
     * must be an AudioFocusHelper.
     */
    public void abandonAudioFocus() {
        ((AudioFocusHelper) this.audioFocus).abandonFocus();
    }

    /**
     * Stops only if recording. Stop and reset failures are logged and release still runs, and
     * mediaRecorder always ends null.
     */
    public void releaseRecorder() {
        if (this.recording) {
            this.recording = false;
            try {
                this.mediaRecorder.stop();
            } catch (RuntimeException unused) {
                Logs.logger.error("MediaRecorder2", "releaseMediaRecorder MediaRecorder is in illegal state.");
            }
        }
        MediaRecorder mediaRecorder2 = this.mediaRecorder;
        if (mediaRecorder2 != null) {
            try {
                mediaRecorder2.reset();
            } catch (Exception unused) {
                Logs.logger.error("MediaRecorder2", "releaseMediaRecorder MediaRecorder is in illegal state.");
            } finally {
                MediaRecorder mediaRecorder3 = this.mediaRecorder;
                if (mediaRecorder3 != null) {
                    mediaRecorder3.release();
                }
            }
            this.mediaRecorder = null;
        }
    }

    /**
     * Tears down any previous thread and executor first. The thread runs as a Runnable on the
     * executor's worker rather than through Thread.start, and its callback is this controller, so
     * failures come back to retryCount.
     */
    public void restartThread() {
        releaseThread();
        this.executor = Executors.newSingleThreadExecutor();
        // Uses audio source 6 and the audioDevice the device callbacks chose last, which may be
        // null.
        this.recordThread = new AudioRecordThread(6, this.audioDevice);
        this.recordThread.callback = this;
        this.executor.execute(this.recordThread);
    }

    /**
     * A no-op when not recording. Unlike releaseRecorder, reset sits in the same try as stop, so a
     * failing stop skips reset; release still runs in finally.
     */
    public void stopRecording() {
        if (this.recording) {
            this.recording = false;
            try {
                this.mediaRecorder.stop();
                this.mediaRecorder.reset();
            } catch (RuntimeException unused) {
                Logs.logger.error("MediaRecorder2", "MediaRecorder is in illegal state.");
            } finally {
                this.mediaRecorder.release();
            }
            this.mediaRecorder = null;
        }
    }

    /**
     * Stops the level thread and releases its AudioRecord.
     */
    public final void releaseThread() {
        // A no-op before the first restartThread.
        if (this.recordThread != null) {
            ExecutorService executorService = this.executor;
            if (executorService != null) {
                executorService.shutdownNow();
            }
            AudioRecordThread audioRecordThread = this.recordThread;
            // Setting running to true ends the record loop, which runs only while running is
            // false.
            audioRecordThread.running = true;
            AudioRecord audioRecord = audioRecordThread.audioRecord;
            if (audioRecord != null) {
                // Stops only when getRecordingState() reports 3, then releases in every case.
                if (audioRecord.getRecordingState() == 3) {
                    audioRecordThread.audioRecord.stop();
                }
                audioRecordThread.audioRecord.release();
            }
            audioRecordThread.audioRecord = null;
        }
    }

    /**
     * Only logs the two codes; recording state is left unchanged.
     */
    @Override
    public void onError(MediaRecorder mediaRecorder, int i, int i2) {
        String message = "onError : " + i + " " + i2;
        Logs.logger.debug("MediaRecorder2", message);
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int i, int i2) {
        String message = "onInfo : " + i + " " + i2;
        Logs.logger.debug("MediaRecorder2", message);
        // Codes 801 and 802 build a fresh path into the presenter's deviceName and queue it with
        // setNextOutputFile; code 803 then copies deviceName into lastVideoPath. recorderListener
        // must be a Camera2Adapter whose view is a MainScreenPresenter, or a ClassCastException
        // follows.
        if (i == 803) {
            MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) ((Camera2Adapter) this.recorderListener).view;
            mainScreenPresenter.lastVideoPath = mainScreenPresenter.deviceName;
        } else if (i == 801 || i == 802) {
            MainScreenPresenter mainScreenPresenter2 = (MainScreenPresenter) ((Camera2Adapter) this.recorderListener).view;
            mainScreenPresenter2.deviceName = mainScreenPresenter2.buildVideoPath();
            File file = new File(mainScreenPresenter2.deviceName);
            try {
                mediaRecorder.setNextOutputFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new list in input order without entries of type i; an empty array gives an empty
     * list.
     */
    public final List<AudioDeviceInfo> excludeType(AudioDeviceInfo[] audioDeviceInfoArr, int i) {
        List<AudioDeviceInfo> arrayList = new ArrayList<>();
        for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfoArr) {
            if (audioDeviceInfo.getType() != i) {
                arrayList.add(audioDeviceInfo);
            }
        }
        return arrayList;
    }

    /**
     * Requires mediaRecorder to be non-null; here it only sets audio source 6.
     */
    @Override
    public void start() {
        this.mediaRecorder.setAudioSource(6);
    }

    public void requestAudioFocus() {
        ((AudioFocusHelper) this.audioFocus).requestFocus();
    }
}
