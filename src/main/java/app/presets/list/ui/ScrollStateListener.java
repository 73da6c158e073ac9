package app.presets.list.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import d.h.b.Intrinsics;

public final class ScrollStateListener extends RecyclerView.s {

    public final PresetUiView presetUiView;

    public ScrollStateListener(PresetUiView presetUiView) {
        super();
        this.presetUiView = presetUiView;
    }

    @Override
    public void a(RecyclerView recyclerView, int newState) {
        if (recyclerView == null) {
            Intrinsics.a("recyclerView");
            throw null;
        }
        PresetListAdapter adapter = this.presetUiView.adapter;
        if (adapter == null) {
            Intrinsics.a();
            throw null;
        }

        adapter.animated = newState == 0;
    }
}
