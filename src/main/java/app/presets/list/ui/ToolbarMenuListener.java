/*
 * Forwards toolbar menu clicks on the preset list screen to PresetUiView.onSelectMenuItem, passing
 * the shared view and the clicked item.
 */
package app.presets.list.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import kotlin.jvm.internal.Intrinsics;

public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {

    public final PresetUiView presetUiView;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        PresetUiView view = this.presetUiView;
        // A null item throws here before being forwarded.
        Intrinsics.checkNotNullExpressionValue(menuItem, "menuItem");
        PresetUiView.onSelectMenuItem(view, menuItem);
        // Always reports the click as not consumed.
        return false;
    }

    public ToolbarMenuListener(PresetUiView presetUiView) {
        this.presetUiView = presetUiView;
    }
}
