/*
 * Binds parallel title and description arrays to rows of permission_item. The superclass gets no
 * items, so getCount and getView read the arrays directly by position.
 */
package app.camera.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrera.motiv.video.R;

public class PermissionAdapter extends ArrayAdapter<Object> {

    public final String[] descriptions;
    public final String[] titles;

    public PermissionAdapter(
            Context context, int resource,
            String[] titles, String[] descriptions) {
        super(context, resource);
        this.titles = titles;
        this.descriptions = descriptions;
    }

    /**
     * The count comes only from titles; descriptions must be at least as long, or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getCount() {
        return this.titles.length;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflates a row only when no recycled view is passed in, and reuses the given view
            // otherwise.
            view = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, viewGroup, false);
        }
        TextView textView = view.findViewById(R.id.title_text);
        ((TextView) view.findViewById(R.id.description_text)).setText(this.descriptions[position]);
        textView.setText(this.titles[position]);
        return view;
    }

}
