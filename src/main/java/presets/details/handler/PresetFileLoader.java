/*
 * Loads a preset file for the details screen and reacts to audio device changes.
 * loadPresetFromPath checks that path plus fileName is an existing file. loadPresetFile then reads
 * it line by line, parses the text as JSON into PresetData and binds it to the details view, while
 * onDeviceChanged closes that view. Both methods reach the view through listener, and the casts
 * require a DetailsPresenterImpl holding a DetailsUiImpl.
 */
package presets.details.handler;

import app.preset.details.DetailsUiImpl;

import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;

import app.logging.Logs;

import com.google.gson.Gson;

import kotlin.io.TextStreamsKt;

import com.galrera.motiv.video.presets.common.PresetData;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import presets.details.presenter.DetailsPresenterImpl;

public final class PresetFileLoader implements DetailsHandler, AudioDeviceManager.DeviceObserver {

    /**
     * DetailsPresenterImpl's constructor sets this field. Until then it is null: a load with
     * content throws and a device change is ignored.
     */
    public DetailsHandler.DetailsListener listener;

    public PresetFileLoader(AudioDeviceManager audioDeviceMgr) {
        if (audioDeviceMgr == null) {
            Intrinsics.checkNotNullParameter(audioDeviceMgr, "audioDeviceMgr");
            throw null;
        }
        // Registers on the manager's observer list at construction, so onDeviceChanged can fire
        // from then on.
        audioDeviceMgr.observers.add(this);
    }

    public final void loadPresetFile(File file, String path) {
        String fileName = file.getName();
        // Path and name are joined by plain concatenation, so the path must end with a separator:
        // "/presets/" plus "a.json" gives "/presets/a.json".
        String filePath = path + fileName;
        if (filePath == null) {
            Intrinsics.checkNotNullParameter(filePath, "filePath");
            throw null;
        }

        File input = new File(filePath);
        String result;

        try (FileInputStream fileInputStream = new FileInputStream(input);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<String> iterator = TextStreamsKt.readLines(bufferedReader).iterator();

            while (iterator.hasNext()) {
                String line = iterator.next();
                Logs.logger.debug("FileHelper", line);
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }

            result = stringBuilder.toString();
            Intrinsics.checkNotNullExpressionValue(result, "sb.toString()");
        } catch (IOException e) {
            // A read failure is treated like an empty file: result stays empty and nothing is
            // bound.
            result = "";
        }

        boolean hasContent = result.length() > 0;
        if (hasContent) {
            Gson parser = new Gson();
            PresetData presetData = parser.fromJson(result, PresetData.class);
            // The file name and folder overwrite any name and path parsed from the JSON.
            presetData.setPresetName(fileName);
            presetData.setFilePath(path);
            DetailsHandler.DetailsListener currentListener = this.listener;
            if (currentListener == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            Intrinsics.checkNotNullExpressionValue(presetData, "data");
            ((DetailsUiImpl) ((DetailsPresenterImpl) currentListener).detailsUi).detailsUiView.bindPreset(presetData);
        }

    }

    public void loadPresetFromPath(String path, String fileName) {
        if (path == null) {
            Intrinsics.checkNotNullParameter(path, "path");
            throw null;
        }
        if (fileName == null) {
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            throw null;
        }

        String filePath = path + fileName;
        File file = new File(filePath);

        try {
            if (file.exists() && file.isFile()) {
                this.loadPresetFile(file, path);
            }
        }
        catch (Exception ex) {
            // Exceptions from loading, including a JSON parse failure, are printed and not
            // rethrown, so the caller sees no error.
            ex.printStackTrace();
        }

    }

    @Override
    public void onDeviceChanged(AudioDevice audioDevice) {
        DetailsHandler.DetailsListener currentListener = this.listener;
        if (currentListener != null) {
            ((DetailsUiImpl) ((DetailsPresenterImpl) currentListener).detailsUi).detailsUiView.close();
        }

    }
}
