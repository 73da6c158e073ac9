/*
 * Shows the analytics consent prompt and saves the user's answer in the default shared
 * preferences. onCreate inflates the layout and checks that every required view is present. It
 * then builds the prompt text with tappable privacy-policy and cookie-policy links, and wires the
 * radio group and the Done button. onClick writes the choice and a flag that the prompt was shown,
 * all through one lazily created editor, then finishes the activity. onResume reapplies the night
 * mode chosen by the theme checkboxes in the same preferences.
 */
package com.galrera.motiv.video.analyticsoptin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import analytics.CookiePolicySpan;
import analytics.PrivacyPolicySpan;
import analytics.RadioCheckListener;

import app.base.AppForegroundActivity;

import com.galrera.motiv.video.R;

import databinding.AnalyticsOptInBinding;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.galrera.motiv.video.mainscreen.MainActivity;

/**
 * Implements OnClickListener so that the activity itself handles the Done button registered in
 * onCreate.
 */
public final class AnalyticsOptInActivity extends AppForegroundActivity implements View.OnClickListener {

    /**
     * Index into MainActivity.themeModes used when the light-theme checkbox is set.
     */
    public static final int LIGHT_THEME_INDEX = 0;

    public final RadioCheckListener radioCheckedListener;
    /**
     * Assigned in onCreate only after every required view has been found; onClick reads the Done
     * button and the share option from it.
     */
    public AnalyticsOptInBinding binding;
    /**
     * Lazily created editor for the app's shared preferences.
     */
    public final Lazy<SharedPreferences.Editor> preferencesEditor;

    public AnalyticsOptInActivity() {
        // Deferred because getSharedPreferences needs the activity's base context, which is not
        // attached while the constructor runs. The default preferences are the ones the main
        // screen, settings and about read.
        this.preferencesEditor = LazyKt.lazy(() -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            return sharedPreferences.edit();
        });
        this.radioCheckedListener = new RadioCheckListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without a parent so each required child can be checked before it
        // becomes the content view.
        View v = getLayoutInflater().inflate(R.layout.activity_analytics_opt_in, null, false);
        // i always holds the ID being looked up, so when a lookup returns null the exception at
        // the end names that ID. For example, if the radio group is absent, i is
        // analytics_options_radio_group when control falls through.
        int i = R.id.analytics_done_btn;
        Button btn = (Button) v.findViewById(R.id.analytics_done_btn);
        if (btn != null) {
            i = R.id.analytics_dont_share_option;
            RadioButton noOpt = (RadioButton) v.findViewById(R.id.analytics_dont_share_option);
            if (noOpt != null) {
                i = R.id.analytics_options_radio_group;
                RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.analytics_options_radio_group);
                if (radioGroup != null) {
                    i = R.id.analytics_prompt_heading;
                    TextView analyticsTitle = (TextView) v.findViewById(R.id.analytics_prompt_heading);
                    if (analyticsTitle != null) {
                        i = R.id.analytics_prompt_text;
                        TextView analyticsPromptText = (TextView) v.findViewById(R.id.analytics_prompt_text);
                        if (analyticsPromptText != null) {
                            i = R.id.analytics_share_option;
                            RadioButton shareOption = (RadioButton) v.findViewById(R.id.analytics_share_option);
                            if (shareOption != null) {
                                i = R.id.anonymous_analytics_heading;
                                TextView anonymousOptionText = (TextView) v.findViewById(R.id.anonymous_analytics_heading);
                                // The don't-share option, the heading and this anonymous heading
                                // must exist, but only the button, radio group, prompt text and
                                // share option are passed to the binding.
                                if (anonymousOptionText != null) {
                                    // The root of the layout must be a ScrollView, or this cast
                                    // throws ClassCastException.
                                    binding = new AnalyticsOptInBinding((ScrollView) v, btn, radioGroup, analyticsPromptText,
                                            shareOption);
                                    setContentView(v);
                                    // A touch outside the window does not close the activity, so
                                    // it stays open until Done writes the choice.
                                    this.setFinishOnTouchOutside(false);

                                    String userPermissionString = getString(R.string.txt_analytics_prompt_in_user_permission);
                                    SpannableString analyticsPromptInUserPermission = new SpannableString(userPermissionString);
                                    String and_txt = getString(R.string.and_txt);
                                    String privacyPolicyString = getString(R.string.txt_privacy_policy);
                                    SpannableString privacyPolicyText = new SpannableString(privacyPolicyString);
                                    String cookiePolicyString = getString(R.string.txt_cookie_policy);
                                    SpannableString cookiePolicyText = new SpannableString(cookiePolicyString);

                                    PrivacyPolicySpan privacyPolicySpan = new PrivacyPolicySpan(AnalyticsOptInActivity.this);
                                    CookiePolicySpan cookiePolicySpan = new CookiePolicySpan(AnalyticsOptInActivity.this);
                                    // Each policy span covers its whole string.
                                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
                                    // from joining the span.
                                    privacyPolicyText.setSpan(privacyPolicySpan, 0, privacyPolicyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    privacyPolicyText.setSpan(new ForegroundColorSpan(getColor(R.color.color_app_branded)), 0,
                                            privacyPolicyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    cookiePolicyText.setSpan(cookiePolicySpan, 0, cookiePolicyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    cookiePolicyText.setSpan(new ForegroundColorSpan(getColor(R.color.color_app_branded)), 0,
                                            cookiePolicyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    // The result reads: permission text, space, privacy link,
                                    // space, "and" text, space, cookie link. TextUtils.concat
                                    // keeps the spans of its Spanned parts, so both links survive
                                    // the join.
                                    CharSequence promptText = TextUtils.concat(analyticsPromptInUserPermission, " ", privacyPolicyText, " ",
                                            and_txt, " ", cookiePolicyText);

                                    binding.analyticsPromptText.setText(promptText);
                                    // Without LinkMovementMethod the clickable spans would be
                                    // drawn but would not respond to taps.
                                    binding.analyticsPromptText.setMovementMethod(LinkMovementMethod.getInstance());

                                    binding.analyticsOptionsRadioGroup.setOnCheckedChangeListener(this.radioCheckedListener);
                                    binding.analyticsDoneBtn.setOnClickListener(this);

                                    // Normal exit. Every failed lookup falls out of the nesting to
                                    // the throw below.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID in i into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(v.getResources().getResourceName(i)));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The index starts at 0 for the light theme. If light is unchecked, a checked system box
        // gives 2, otherwise 1. Example: light false and system true gives themeModes[2]. If both
        // boxes are checked, light wins.
        int themeCheckTag = LIGHT_THEME_INDEX;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLightThemeChecked = preferences.getBoolean("prefsCheckboxLightTheme", false);
        if (!isLightThemeChecked) {
            boolean isSystemModeThemeChecked = preferences.getBoolean("prefsCheckboxSystemTheme", false);
            if (isSystemModeThemeChecked) {
                themeCheckTag = 2;
            } else {
                themeCheckTag = 1;
            }
        }
        // The preferences are read again on every resume, so the mode follows whatever values are
        // stored at that time.
        AppCompatDelegate.setDefaultNightMode(MainActivity.themeModes[themeCheckTag]);
    }

    @Override
    public void onClick(View view) {
        // A null view or a view with any other ID does nothing.
        boolean isDoneButton = view != null && view.getId() == binding.analyticsDoneBtn.getId();
        if (isDoneButton) {
            // Sharing sets only prefsSendAnalytics to true. Declining sets it to false and also
            // sets prefsDontSendAnalytics to true.
            if (binding.analyticsShareOption.isChecked()) {
                SharedPreferences.Editor editor = getPreferencesEditor().putBoolean("prefsSendAnalytics", true);
                if (editor != null) {
                    editor.apply();
                }
            } else {
                SharedPreferences.Editor editor = getPreferencesEditor().putBoolean("prefsSendAnalytics", false)
                        .putBoolean("prefsDontSendAnalytics", true);
                if (editor != null) {
                    editor.apply();
                }
            }
            // The editor is the same lazily created instance used above, so the shown flag is
            // written whichever option was picked.
            SharedPreferences.Editor shownEditor = getPreferencesEditor().putBoolean("prefsAnalyticsOptInShown", true);
            if (shownEditor != null) {
                shownEditor.apply();
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the values are readable after finish.
            finish();
        }
    }

    /**
     * The first call creates the editor from the default preferences; later calls return that same
     * editor.
     */
    public final SharedPreferences.Editor getPreferencesEditor() {
        return preferencesEditor.getValue();
    }
}
