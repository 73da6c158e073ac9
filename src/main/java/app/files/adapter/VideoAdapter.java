/*
 * Binds a list of video files to rows that show a thumbnail, the file name and a checkbox for
 * multi-selection. The selectionMode flag decides whether checkboxes show, and selectedPositions
 * records which rows are checked. Both are read at bind time and by the row listeners. Each bind
 * attaches a new click listener and a new checked-change listener to the row. Those listeners send
 * taps and selection changes back through the SelectionListener.
 */
package app.files.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.files.model.VideoFile;

import com.galrera.motiv.video.R;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<VideoFile> videos;
    /**
     * Checkbox visibility follows this flag only when a row is bound again, while row taps read it
     * at the moment of the tap.
     */
    public boolean selectionMode;
    /**
     * Adapter positions of checked rows, filled and emptied by CheckedChangeListener.
     */
    public final List<Integer> selectedPositions = new ArrayList<>();
    public SelectionListener listener;

    public VideoAdapter(SelectionListener listener, List<VideoFile> videos) {
        this.listener = listener;
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_video_library, viewGroup, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final VideoAdapter.VideoViewHolder holder = (VideoAdapter.VideoViewHolder) viewHolder;
        VideoFile video = this.videos.get(position);
        holder.filenameView.setText(video.getName());
        // Glide loads a bitmap from the file path into the thumbnail asynchronously.
        Glide.with(holder.thumbnail)
                .asBitmap()
                .load(video.path)
                .into(holder.thumbnail);
        // Detached first, so that the setChecked calls below reach no listener of an earlier bind.
        holder.checkbox.setOnCheckedChangeListener(null);
        // In selection mode the row is checked only when its position is selected.
        if (selectionMode) {
            if (holder.checkbox != null) {
                holder.checkbox.setVisibility(View.VISIBLE);
            }
            holder.checkbox.setChecked(selectedPositions.contains(position));
        } else {
            if (holder.checkbox != null) {
                holder.checkbox.setVisibility(View.GONE);
            }
            holder.checkbox.setChecked(false);
        }
        // This position is fixed at bind time and is the one later reported by onItemClick.
        holder.layout.setOnClickListener(new ItemClickListener(this, holder, position));
        // This is set after the setChecked calls above, so only the user's taps reach it.
        holder.checkbox.setOnCheckedChangeListener(new CheckedChangeListener(this, holder));
    }

    /**
     * Receives row taps outside selection mode and every change in how many checkboxes are
     * checked.
     */
    public interface SelectionListener {
        void onItemClick(int position);

        void onSingleSelected(List<Integer> selectedPositions);

        void onMultipleSelected(List<Integer> selectedPositions);

        void onSelectionCleared();
    }

    /**
     * Looks up the four row views once per inflated row, so rebinding reuses them.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView filenameView;
        public RelativeLayout layout;
        public CheckBox checkbox;

        public VideoViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.thumbnail);
            this.filenameView = view.findViewById(R.id.filename);
            this.layout = view.findViewById(R.id.file_layout);
            this.checkbox = view.findViewById(R.id.checkbox);
        }
    }
}
