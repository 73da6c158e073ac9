package analytics;

import android.widget.RadioGroup;

import com.galrera.motiv.video.analyticsoptin.AnalyticsOptInActivity;

/**
 * Enables the prompt's Done button once one of the analytics options is checked.
 */
public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final AnalyticsOptInActivity activity;

    public RadioCheckListener(AnalyticsOptInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        activity.binding.analyticsDoneBtn.setEnabled(checkedId != -1);
    }
}
