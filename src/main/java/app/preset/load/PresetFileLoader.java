/*
 * Reads JSON preset files into PresetData objects that are appended to a shared list, and
 * refreshes the preset list view when the audio device changes. presetDirectory and presets must
 * be assigned before loadPresetFile is called. The constructor registers the loader with the
 * device manager, so onDeviceChanged receives device updates.
 */
package app.preset.load;

import com.google.gson.Gson;

import kotlin.io.TextStreamsKt;

import app.logging.Logs;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;

import com.galrera.motiv.video.presets.common.PresetData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import presets.list.presenter.PresetListPresenterImpl;
import app.presets.list.ui.PresetListUiImpl;

public final class PresetFileLoader implements PresetListener, AudioDeviceManager.DeviceObserver {
    public String presetDirectory;
    public List<PresetData> presets;
    public PresetListener.PresetLoadListener listener;

    public PresetFileLoader(final AudioDeviceManager audioDeviceMgr) {
        audioDeviceMgr.observers.add(this);
    }

    public void loadPresetFile(File file) {
        String fileName = file.getName();

        if (!file.isFile()) {
            return;
        }

        // Only the given file's name is used; the content comes from the file with that name
        // inside presetDirectory.
        File filePresetTo = new File(presetDirectory + File.separator + fileName);

        String json = "";
        try {
            FileInputStream in = new FileInputStream(filePresetTo);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb = new StringBuilder();
            for (final String line : TextStreamsKt.readLines(reader)) {
                Logs.logger.debug("FileHelper", line);
                sb.append(line).append("\n");
            }

            reader.close();
            json = sb.toString();

            in.close();
        } catch (IOException ioe) {
            // Any read failure leaves json empty, so the file is skipped and no preset is added.
            json = "";
        }

        if (json.length() > 0) {
            PresetData data = new Gson().fromJson(json, PresetData.class);
            // Set after parsing, so the file name and presetDirectory replace whatever the JSON
            // held for these fields.
            data.setPresetName(fileName);
            data.setFilePath(presetDirectory);
            presets.add(data);
        }
    }

    /**
     * Expects listener to be a PresetListPresenterImpl whose presetUi is a PresetListUiImpl; while
     * listener is null, nothing happens.
     */
    @Override
    public void onDeviceChanged(AudioDevice dev) {
        // Refresh the preset list UI when the audio device changes.
        if (listener != null) {
            ((PresetListUiImpl) ((PresetListPresenterImpl) listener).presetUi).presetUiView.resetList();
        }
    }
}
