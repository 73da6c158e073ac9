/*
 * Handles a toolbar menu click on the preset details screen by clearing the applied preset,
 * passing a renamed preset's name back as the activity result, and finishing the activity. All the
 * state it reads lives on the shared PresetDetailsUiView: the renamed flag, the preset data and
 * the activity. A null preset or activity throws NullPointerException.
 */
package app.preset.details;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.galrera.motiv.video.presets.common.PresetData;
import com.galrera.motiv.video.presets.presetsdetail.view.PresetDetailsUiView;

import kotlin.jvm.internal.Intrinsics;

public final class DetailsMenuListener implements Toolbar.OnMenuItemClickListener {

    public final PresetDetailsUiView detailsUiView;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // This runs for every menu item, since the item is never checked, and it runs before the
        // result and finish steps whether or not a rename happened.
        this.detailsUiView.clearAppliedPreset();
        PresetDetailsUiView view = this.detailsUiView;
        // Only a renamed preset returns a result: RESULT_OK with the new name under "rename".
        if (view.renamed) {
            Intent data = new Intent();
            data.putExtra("rename", "rename");
            PresetData presetData = view.presetData;
            if (presetData == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            data.putExtra("rename", presetData.getPresetName());
            Activity resultActivity = view.activity;
            if (resultActivity == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            resultActivity.setResult(Activity.RESULT_OK, data);
        }

        Activity activity = this.detailsUiView.activity;
        if (activity == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        activity.finish();
        // Returns false whatever the item, so the click is reported as not consumed.
        return false;
    }

    public DetailsMenuListener(PresetDetailsUiView detailsUiView) {
        this.detailsUiView = detailsUiView;
    }
}
