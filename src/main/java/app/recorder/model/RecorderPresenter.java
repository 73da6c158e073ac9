/*
 * Recorder settings presenter that reacts to view lifecycle and audio device events using the
 * collaborators it was built with. onStart clears a directory-check preference and sets the view
 * delay, onStop sets the same delay, and a device change registers the presenter as an observer of
 * its device manager. createQualities and indexOf are helpers for building quality lists and
 * finding values in int arrays.
 */
package app.recorder.model;

import android.content.SharedPreferences;

import app.analytics.events.AnalyticsEvents;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.camera.presenter.SessionRecorderObserver;
import app.audio.level.AudioLevelProvider;
import app.recorder.view.RecorderView;
import app.recorder.view.RecorderView.VideoQualityData;
import storage.StorageCallbacks;
import storage.StorageHelper;

import java.util.ArrayList;
import java.util.List;

public class RecorderPresenter implements
        SessionRecorderObserver.Listener,
        RecorderCallbacks,
        AudioDeviceManager.DeviceObserver,
        RecorderView.RecorderViewListener {

    public final Resolutions resolutions;
    public final AudioDeviceManager deviceManager;
    public final StorageCallbacks preferences;
    public final SessionRecorderObserver storageReceiver;
    public final AnalyticsEvents analytics;

    public RecorderView view;

    public ConfirmListener listener;
    public List<VideoQualityData> qualities;

    /**
     * Builds one entry per quality, each carrying the same frame rate as its index; e.g. frameRate
     * 30 with {720, 1080} gives (720, 30) and (1080, 30). An empty array gives an empty list.
     */
    public final List<VideoQualityData> createQualities(int frameRate, int[] qualities) {
        List<VideoQualityData> result = new ArrayList<>();
        for (int i = 0; i < qualities.length; i++) {
            VideoQualityData videoQualityData = new VideoQualityData();
            videoQualityData.value = qualities[i];
            videoQualityData.index = frameRate;
            result.add(videoQualityData);
        }
        return result;
    }

    @Override
    public void onStart() {
        // preferences must be a StorageHelper or this cast throws ClassCastException; apply()
        // writes the change to disk asynchronously.
        SharedPreferences.Editor editor = ((StorageHelper) preferences).getPreferences().edit();
        editor.putBoolean("prefsDirectoryCheck", false);
        editor.apply();

        // view must be assigned before onStart or onStop runs.
        view.setDelay(1000);
    }

    @Override
    public void onDeviceChanged(AudioDevice device) {
        // observers is a set, so repeated device events register this presenter only once.
        deviceManager.observers.add(this);
    }

    public RecorderPresenter(
            Resolutions resolutions,
            AudioDeviceManager deviceManager,
            AudioLevelProvider audioLevelProvider,
            AnalyticsEvents analytics,
            StorageCallbacks preferences,
            SessionRecorderObserver storageReceiver
    ) {
        this.resolutions = resolutions;
        this.deviceManager = deviceManager;
        this.analytics = analytics;
        this.preferences = preferences;
        this.storageReceiver = storageReceiver;
    }

    /**
     * Returns the first position holding number, or 0 when none does, so a miss looks like a match
     * at 0; e.g. {24, 30, 60} gives 1 for 30 and 0 for 48.
     */
    public final int indexOf(int[] array, int number) {
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == number) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onStop() {
        view.setDelay(1000);
    }
}
