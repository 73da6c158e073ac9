/*
 * Holds the view references of the analytics opt-in layout. They are set once in the constructor
 * and exposed as final fields, and the class does no lookup or logic of its own.
 */
package databinding;

import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The views of layout activity_analytics_opt_in that the analytics prompt keeps.
 */
public final class AnalyticsOptInBinding {

    /**
     * The layout's root view.
     */
    public final ScrollView rootView;
    public final Button analyticsDoneBtn;
    public final RadioGroup analyticsOptionsRadioGroup;
    public final TextView analyticsPromptText;
    public final RadioButton analyticsShareOption;

    /**
     * Each argument goes straight into its field without checks, so the prompt code reads exactly
     * what the caller passed.
     */
    public AnalyticsOptInBinding(ScrollView rootView, Button analyticsDoneBtn, RadioGroup analyticsOptionsRadioGroup,
                                 TextView analyticsPromptText, RadioButton analyticsShareOption) {
        this.rootView = rootView;
        this.analyticsDoneBtn = analyticsDoneBtn;
        this.analyticsOptionsRadioGroup = analyticsOptionsRadioGroup;
        this.analyticsPromptText = analyticsPromptText;
        this.analyticsShareOption = analyticsShareOption;
    }
}
