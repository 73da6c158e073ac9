/*
 * Builds the grouped preset list for the list screen. loadPresetListFromPath resets the loader,
 * feeds it the folder's files sorted by LastModifiedComparator and passes the collected presets to
 * showPresets. showPresets groups them by mic: the current mic's group comes first, then one group
 * per other name in micNames, each headed by a header entry. The casts require a PresetFileLoader
 * handler and a PresetListUiImpl UI.
 */
package presets.list.presenter;

import app.audio.preset.LastModifiedComparator;
import app.preset.load.PresetFileLoader;
import app.preset.load.PresetListener;
import app.presets.list.ui.PresetListUi;
import app.presets.list.ui.PresetListUiImpl;

import com.galrera.motiv.video.presets.common.PresetData;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class PresetListPresenterImpl implements PresetListPresenter, PresetListener.PresetLoadListener {

    public final PresetListUi presetUi;
    public final PresetListener dataHandler;
    public final String micName;
    /**
     * These are the mic names to group by; showPresets throws NullPointerException while this
     * field is null.
     */
    public String[] micNames;

    public PresetListPresenterImpl(PresetListUi presetUi, PresetListener dataHandler, String micName, String micFWVersion, String micDSPVersion) {
        if (presetUi == null) {
            Intrinsics.checkNotNullParameter(presetUi, "presetUi");
            throw null;
        }
        if (dataHandler == null) {
            Intrinsics.checkNotNullParameter(dataHandler, "dataHandler");
            throw null;
        }

        this.presetUi = presetUi;
        this.dataHandler = dataHandler;
        this.micName = micName;
        ((PresetFileLoader) this.dataHandler).listener = this;
        ((PresetListUiImpl) this.presetUi).presetUiView.setCurrentMicName(this.micName);
        ((PresetListUiImpl) this.presetUi).presetUiView.setMicFWVersion(micFWVersion);
        ((PresetListUiImpl) this.presetUi).presetUiView.setMicDSPVersion(micDSPVersion);
    }

    // Header entry for the mic followed by its presets; empty if the mic has no presets
    public final List<PresetData> filterPresets(List<PresetData> presets, String micName) {
        List<PresetData> sortedList = new ArrayList<>();
        PresetData header = new PresetData();
        header.setMicName(micName);
        header.setHeader(true);
        sortedList.add(header);
        Iterator<PresetData> iterator = presets.iterator();

        while (iterator.hasNext()) {
            PresetData preset = iterator.next();
            // A preset with no mic name throws NullPointerException, so every loaded preset needs
            // one.
            if (preset.getMicName() == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            if (StringsKt.equals(micName, preset.getMicName(), true)) {
                sortedList.add(preset);
            }
        }

        // Mic names are compared ignoring case. With presets for A, B, a and micName A, the result
        // is header A, then both A presets in input order. For micName C only the header is added,
        // then removed here.
        if (sortedList.size() == 1) {
            sortedList.remove(0);
        }

        return sortedList;
    }

    public void showPresets(List<PresetData> fileList) {
        if (fileList == null) {
            Intrinsics.checkNotNullParameter(fileList, "fileList");
            throw null;
        }

        List<PresetData> presets = new ArrayList<>();
        List<PresetData> currentMicPresets = this.filterPresets(fileList, this.micName);
        presets.addAll(currentMicPresets);
        if (micNames == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // A copy is taken so removing the current mic leaves micNames untouched. remove drops only
        // the first exact, case-sensitive match.
        List otherPresets = ArraysKt.asList(Arrays.<String>copyOf(micNames, micNames.length));
        List otherMicNames = new ArrayList(otherPresets);
        otherMicNames.remove(this.micName);
        int i = 0;

        // For example, micName B with micNames [A, B, C] gives groups B, A, C, each present only
        // if it has presets.
        for (int size = otherMicNames.size(); i < size; ++i) {
            presets.addAll(this.filterPresets(fileList, (String) otherMicNames.get(i)));
        }

        ((PresetListUiImpl) this.presetUi).presetUiView.setPresets(presets);
    }

    /**
     * Reads every preset file of the folder, newest first, through the loader and shows them.
     */
    public void loadPresetListFromPath(String path) {
        PresetFileLoader loader = (PresetFileLoader) this.dataHandler;
        // The loader's folder and result list are reset first, so presets from an earlier call are
        // not kept.
        loader.presetDirectory = path;
        loader.presets = new ArrayList<>();
        File[] files = new File(path).listFiles();
        // listFiles returns null for a missing or unreadable folder; then nothing is loaded and an
        // empty list is shown.
        if (files != null) {
            Arrays.sort(files, LastModifiedComparator.INSTANCE);
            for (File file : files) {
                loader.loadPresetFile(file);
            }
        }
        showPresets(loader.presets);
    }
}
