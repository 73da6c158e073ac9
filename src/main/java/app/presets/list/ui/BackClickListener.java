/*
 * Back click handler for the preset list screen that finishes the activity stored on the shared
 * PresetUiView.
 */
package app.presets.list.ui;

import android.app.Activity;
import android.view.View;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import kotlin.jvm.internal.Intrinsics;

public final class BackClickListener implements View.OnClickListener {

    public final PresetUiView presetUiView;

    public BackClickListener(PresetUiView presetUiView) {
        this.presetUiView = presetUiView;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.presetUiView.activity;
        // If the view has no activity set yet, the click throws NullPointerException instead of
        // finishing.
        if (activity == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        activity.finish();
    }
}
