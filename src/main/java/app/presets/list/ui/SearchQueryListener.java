/*
 * Filters the preset list as the user types in the search view. A non-empty query replaces the
 * adapter's list with the results of PresetUiView.searchPresets over the full presets and shows or
 * hides the no-result text. An empty query restores the full list. After either case the action
 * bar is hidden.
 */
package app.presets.list.ui;

import android.widget.SearchView;

import com.galrera.motiv.video.presets.common.PresetData;
import com.galrera.motiv.video.presets.list.view.PresetUiView;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final PresetUiView presetUiView;

    @Override
    public boolean onQueryTextSubmit(String s) {
        if (s == null) {
            Intrinsics.checkNotNullParameter(s, "s");
            throw null;
        } else {
            // Submitting does nothing here; returning false lets the SearchView apply its default
            // submit action.
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        if (searchText == null) {
            Intrinsics.checkNotNullParameter(searchText, "searchText");
            throw null;
        } else {
            PresetUiView view;
            PresetListAdapter adapter;
            if (searchText.length() > 0) {
                view = this.presetUiView;
                List<PresetData> results = view.searchPresets(searchText, view.presets);
                adapter = this.presetUiView.adapter;
                if (adapter == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                // Results are assigned to the field directly, with an explicit
                // notifyDataSetChanged, while the empty-query branch goes through setPresets
                // instead.
                adapter.presets = results;
                adapter.notifyDataSetChanged();
                if (results.isEmpty()) {
                    this.presetUiView.showNoResultText();
                } else {
                    PresetUiView.hideNoResultOf(this.presetUiView);
                }
            } else {
                view = this.presetUiView;
                adapter = view.adapter;
                if (adapter == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                // Clearing the query restores the full list and always hides the no-result text,
                // whatever the previous search showed.
                adapter.setPresets(view.presets);
                PresetUiView.hideNoResultOf(this.presetUiView);
            }

            PresetUiView.hideActionBarOf(this.presetUiView);
            adapter = this.presetUiView.adapter;
            if (adapter == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // Animation stays off after typing until an idle scroll state turns it back on.
            adapter.animated = false;
            return false;
        }
    }

    public SearchQueryListener(PresetUiView presetUiView) {
        this.presetUiView = presetUiView;
    }
}
