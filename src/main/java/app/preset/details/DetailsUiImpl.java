package app.preset.details;

import android.view.ViewGroup;

import b.b.k.AppCompatActivity;

import com.galrera.motiv.video.presets.presetsdetail.view.PresetDetailsUiView;

import d.h.b.Intrinsics;

public final class DetailsUiImpl implements DetailsUi {

    public final PresetDetailsUiView detailsUiView;

    /**
     * Both arguments must be non-null. Creates the details view, gives it the activity and adds it
     * to parent.
     */
    public DetailsUiImpl(AppCompatActivity activity, ViewGroup parent) {
        if (activity == null) {
            Intrinsics.a("activity");
            throw null;
        }
        if (parent == null) {
            Intrinsics.a("parent");
            throw null;
        }
        PresetDetailsUiView view = PresetDetailsUiView.companion.create(parent);
        view.setActivity(activity);
        this.detailsUiView = view;
        parent.addView(this.detailsUiView);
    }
}
