/*
 * Keeps the adapter's list of selected positions in step with a row's checkbox and reports the new
 * selection size to the adapter's listener.
 */
package app.files.adapter;

import android.widget.CompoundButton;

public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final VideoAdapter.VideoViewHolder holder;
    public final VideoAdapter adapter;

    public CheckedChangeListener(VideoAdapter adapter, VideoAdapter.VideoViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            // The position is read when the box changes, not when the row was bound.
            adapter.selectedPositions.add(holder.getAdapterPosition());
        } else {
            adapter.selectedPositions.remove(Integer.valueOf(holder.getAdapterPosition()));
        }
        // The count picks the callback: 0 clears the selection, exactly 1 is a single selection,
        // and 2 or more is a multiple selection.
        int size = adapter.selectedPositions.size();
        if (adapter.listener != null) {
            if (size == 0) {
                adapter.listener.onSelectionCleared();
            } else if (size != 1) {
                adapter.listener.onMultipleSelected(adapter.selectedPositions);
            } else {
                adapter.listener.onSingleSelected(adapter.selectedPositions);
            }
        }
    }
}
