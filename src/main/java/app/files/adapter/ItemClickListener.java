/*
 * Routes a tap on a row: in selection mode it toggles the row's checkbox, otherwise it reports the
 * row to the adapter's listener.
 */
package app.files.adapter;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {

    public final VideoAdapter.VideoViewHolder holder;
    public final int position;
    public final VideoAdapter adapter;

    public ItemClickListener(VideoAdapter adapter, VideoAdapter.VideoViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position  = position;
    }

    @Override
    public void onClick(View view) {
        if (adapter.selectionMode) {
            // performClick toggles the box, which fires the row's checked-change handler.
            holder.checkbox.performClick();
        } else {
            adapter.listener.onItemClick(position);
        }
    }
}
