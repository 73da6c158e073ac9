/*
 * Sets up the base web policy screen for the privacy policy, with an upper-cased header string, a
 * URL from string resources and an initial scale of 1.
 */
package com.galrera.motiv.video.about.policy;

import app.policy.web.PolicyWebActivity;
import com.galrera.motiv.video.R;

public class ShurePrivacyPolicyActivity extends PolicyWebActivity {

    @Override
    public int getInitialScale() {
        return 1;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.txt_shure_privacy_policy_header).toUpperCase();
    }

    @Override
    public String getUrl() {
        return getString(R.string.privacy_policy_url);
    }
}
