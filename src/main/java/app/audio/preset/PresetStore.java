/*
 * Keeps presets as plain files in a Presets folder under the app's data directory, creating the
 * folder on demand. savePreset writes preset text to a named file, listPresetFiles reads back the
 * file names and caches them in presetNames, and generateNewPresetName picks the first numbered
 * name not yet in a given list.
 */
package app.audio.preset;

import android.content.Context;

import app.mic.control.PresetHolder;

import com.galrera.motiv.video.R;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

// simple persistence for presets
public final class PresetStore implements PresetHolder {
    public final Context context;
    public List<String> presetNames;

    public PresetStore(Context context) {
        this.context = context;

        this.presetNames = new ArrayList<>();
    }

    /**
     * FileWriter without append mode replaces any existing file of that name; any error is
     * rethrown unchanged through rethrow, checked ones included.
     */
    public void savePreset(String preset, String fileName) {
        try {
            File fileDirectory = (new File(this.getPresetDirectory(), fileName));
            FileWriter fileWriter = (new FileWriter(fileDirectory));
            fileWriter.append(preset);
            fileWriter.flush();
            fileWriter.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String generateNewPresetName(List<String> presetList) {
        // Starts at 1 and counts up until the name is absent; an empty list returns the base name
        // with 1, and a list holding the base name with 1 and with 2 yields 3. BigInteger keeps
        // the counter from overflowing.
        BigInteger i = BigInteger.ONE;
        String filename = this.context.getResources().getString(R.string.txt_new_preset_filename);
        String newName = filename + ' ' + i;

        if (presetList.size() != 0) {
            do {
                StringBuilder stringBuilder = new StringBuilder();
                newName = stringBuilder.append(filename).append(' ').append(i).toString();
                if (!presetList.contains(newName)) {
                    break;
                }
                i = i.add(BigInteger.ONE);
            } while (true);
        }
        return newName;
    }

    public String getPresetDirectory() {
        String appDataDir = this.context.getApplicationInfo().dataDir;

            File fileDirectory = new File(appDataDir, "Presets");

            if (!fileDirectory.exists()) {
                // Only the last directory level is created; the absolute path is returned on every
                // call.
                fileDirectory.mkdir();
            }

            String absolutePath = fileDirectory.getAbsolutePath();
            return absolutePath;
    }



    public List<String> listPresetFiles(String directoryPath) {
        File fileDirectory = (new File(directoryPath));
        List<String> listObject = new ArrayList<>();

        try {
            if (fileDirectory.exists()) {
                // listFiles returns null for a non-directory, and the resulting
                // NullPointerException is caught, leaving the list empty; subdirectories are
                // skipped.
                File[] files = fileDirectory.listFiles();

                for (File file : files) {
                    String fileName = file.getName();
                    if (file.isFile()) {
                        listObject.add(fileName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.presetNames = listObject;
        return this.presetNames;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
