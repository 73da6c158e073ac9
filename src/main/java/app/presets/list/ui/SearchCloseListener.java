/*
 * Restores the preset list when the search view closes: the adapter gets back the full presets
 * held by the PresetUiView, then the action bar is hidden and the select item shown again.
 */
package app.presets.list.ui;

import android.widget.SearchView;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import kotlin.jvm.internal.Intrinsics;

public final class SearchCloseListener implements SearchView.OnCloseListener {

    public final PresetUiView presetUiView;

    @Override
    public final boolean onClose() {
        PresetUiView view = this.presetUiView;
        PresetListAdapter adapter = view.adapter;
        if (adapter == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        adapter.setPresets(view.presets);
        PresetUiView.hideActionBarOf(presetUiView);
        presetUiView.showSelectItem();
        // Returning false leaves the SearchView's own close handling to run.
        return false;
    }

    public SearchCloseListener(PresetUiView presetUiView) {
        this.presetUiView = presetUiView;
    }
}
