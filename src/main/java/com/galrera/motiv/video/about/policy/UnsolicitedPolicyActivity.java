/*
 * Sets up the base web policy screen for the feedback disclaimer: a page bundled in the app's
 * assets, the title shown unchanged, and an initial scale of 0.
 */
package com.galrera.motiv.video.about.policy;

import app.policy.web.PolicyWebActivity;
import com.galrera.motiv.video.R;

public class UnsolicitedPolicyActivity extends PolicyWebActivity {

    @Override
    public int getInitialScale() {
        return 0;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.txt_feedback_disclaimer_title);
    }

    @Override
    public String getUrl() {
        return "file:///android_asset/html/motiv_feedback_legal.html";
    }
}
