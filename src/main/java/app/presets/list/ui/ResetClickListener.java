/*
 * Click handler that hides the select item of the shared PresetUiView through its static helper,
 * ignoring which view was clicked.
 */
package app.presets.list.ui;

import android.view.View;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

public final class ResetClickListener implements View.OnClickListener {

    public final PresetUiView presetUiView;

    public ResetClickListener(PresetUiView presetUiView) {
        this.presetUiView = presetUiView;
    }

    @Override
    public final void onClick(View view) {
        PresetUiView.hideSelectItem(this.presetUiView);
    }
}
