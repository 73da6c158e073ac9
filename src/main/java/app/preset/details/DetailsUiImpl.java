/*
 * Builds the preset details screen: it inflates a PresetDetailsUiView from the parent, gives it
 * the activity, keeps it in detailsUiView and adds it to the parent.
 */
package app.preset.details;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.galrera.motiv.video.presets.presetsdetail.view.PresetDetailsUiView;

import kotlin.jvm.internal.Intrinsics;

public final class DetailsUiImpl implements DetailsUi {

    public final PresetDetailsUiView detailsUiView;

    public DetailsUiImpl(AppCompatActivity activity, ViewGroup parent) {
        if (activity == null) {
            // Either null argument throws before anything is inflated or added.
            Intrinsics.checkNotNullParameter(activity, "activity");
            throw null;
        }
        if (parent == null) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            throw null;
        }
        PresetDetailsUiView view = PresetDetailsUiView.Factory.inflate(parent);
        // The activity is set before attaching because the menu listener finishes through
        // view.activity.
        view.setActivity(activity);
        this.detailsUiView = view;
        parent.addView(this.detailsUiView);
    }
}
