package app.camera.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrera.motiv.video.R;

/**
 * titles and descriptions are parallel arrays. getCount uses titles.length, so descriptions must
 * be at least that long.
 */
public class PermissionAdapter extends ArrayAdapter<Object> {

    public final String[] descriptions;
    public final String[] titles;

    public PermissionAdapter(
            Context context, int i,
            String[] strArr, String[] strArr2) {
        super(context, i);
        this.titles = strArr;
        this.descriptions = strArr2;
    }

    public int getCount() {
        return this.titles.length;
    }

    /**
     * Reuses the recycled row when given one; permission_item is inflated only for a fresh row.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, viewGroup, false);
        }
        TextView textView = view.findViewById(R.id.title_text);
        ((TextView) view.findViewById(R.id.description_text)).setText(this.descriptions[i]);
        textView.setText(this.titles[i]);
        return view;
    }

}
