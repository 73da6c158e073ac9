/*
 * Scroll listener that ties list item animation to scrolling: the PresetUiView's adapter animates
 * only while the RecyclerView is idle.
 */
package app.presets.list.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.video.presets.list.view.PresetUiView;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollStateListener extends RecyclerView.OnScrollListener {

    public final PresetUiView presetUiView;

    public ScrollStateListener(PresetUiView presetUiView) {
        super();
        this.presetUiView = presetUiView;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (recyclerView == null) {
            Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
            throw null;
        }
        PresetListAdapter adapter = this.presetUiView.adapter;
        if (adapter == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // For example, a drag gives SCROLL_STATE_DRAGGING, so animated becomes false; when the
        // list settles to SCROLL_STATE_IDLE it becomes true again.
        adapter.animated = newState == RecyclerView.SCROLL_STATE_IDLE;
    }
}
