/*
 * Builds the preset list screen by inflating a PresetUiView into the given parent, setting its
 * activity, keeping it in presetUiView and adding it to the parent.
 */
package app.presets.list.ui;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import kotlin.jvm.internal.Intrinsics;

public final class PresetListUiImpl implements PresetListUi {

    public final PresetUiView presetUiView;

    public PresetListUiImpl(AppCompatActivity activity, ViewGroup parent) {
        // A null activity or parent throws before inflation.
        if (activity == null) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            throw null;
        }
        if (parent == null) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            throw null;
        }
        PresetUiView view = PresetUiView.Companion.inflate(parent);
        view.setActivity(activity);

        this.presetUiView = view;
        parent.addView(this.presetUiView);
    }
}
