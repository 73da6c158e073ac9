package app.presets.list.ui;

import android.view.ViewGroup;

import b.b.k.AppCompatActivity;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import d.h.b.Intrinsics;

public final class PresetListUiImpl implements PresetListUi {

    public final PresetUiView presetUiView;

    /**
     * Both arguments must be non-null. Creates the list view and adds it to parent.
     */
    public PresetListUiImpl(AppCompatActivity activity, ViewGroup parent) {
        if (activity == null) {
            Intrinsics.a("activity");
            throw null;
        }
        if (parent == null) {
            Intrinsics.a("parent");
            throw null;
        }
        PresetUiView view = PresetUiView.companion.create(parent);
        // The activity is set here so that BackClickListener can finish it later.
        view.setActivity(activity);

        this.presetUiView = view;
        parent.addView(this.presetUiView);
    }
}
