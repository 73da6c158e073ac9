package presets.list.presenter;

import com.vendor.app.video.presets.list.handler.PresetFileLoader;
import app.preset.load.PresetListener;
import app.presets.list.ui.PresetListUi;
import app.presets.list.ui.PresetListUiImpl;

import b.t.v;

import com.galrera.motiv.video.presets.common.PresetData;

import d.f.a_2;

import d.h.b.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the preset list grouped by mic: the current mic's section comes first, then one section
 * for each other name in micNames, in array order.
 */
public final class PresetListPresenterImpl implements PresetListPresenter, PresetListener.PresetLoadListener {

    public final PresetListUi presetUi;
    public final PresetListener dataHandler;
    public final String micName;
    /**
     * Must be set before showPresets runs, or showPresets throws.
     */
    public String[] micNames;

    /**
     * presetUi and dataHandler must be non-null. They are cast to PresetListUiImpl and
     * PresetFileLoader, so other implementations fail here. Argument order is name, FW, DSP,
     * unlike DetailsPresenterImpl.
     */
    public PresetListPresenterImpl(PresetListUi presetUi, PresetListener dataHandler, String micName, String micFWVersion, String micDSPVersion) {
        if (presetUi == null) {
            Intrinsics.a("presetUi");
            throw null;
        }
        if (dataHandler == null) {
            Intrinsics.a("dataHandler");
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
            // Every preset must carry a mic name. A single null aborts the whole list.
            if (preset.getMicName() == null) {
                Intrinsics.a();
                throw null;
            }

            if (v.a(micName, preset.getMicName(), true)) {
                sortedList.add(preset);
            }
        }

        // Only the header is left when no preset matched. Dropping it means a mic with no presets
        // adds no empty section.
        if (sortedList.size() == 1) {
            sortedList.remove(0);
        }

        return sortedList;
    }

    public void showPresets(List<PresetData> fileList) {
        if (fileList == null) {
            Intrinsics.a("fileList");
            throw null;
        }

        List<PresetData> presets = new ArrayList<>();
        List<PresetData> currentMicPresets = this.filterPresets(fileList, this.micName);
        presets.addAll(currentMicPresets);
        if (micNames == null) {
            Intrinsics.a();
            throw null;
        }
        // Works on a copy, so removing the current mic below leaves micNames unchanged.
        List otherPresets = a_2.a(Arrays.<String>copyOf(micNames, micNames.length));
        List otherMicNames = new ArrayList(otherPresets);
        // Stops the current mic's section from appearing twice. Only the first matching entry is
        // removed.
        otherMicNames.remove(this.micName);
        int i = 0;

        for (int size = otherMicNames.size(); i < size; ++i) {
            presets.addAll(this.filterPresets(fileList, (String) otherMicNames.get(i)));
        }

        ((PresetListUiImpl) this.presetUi).presetUiView.setPresets(presets);
    }
}
