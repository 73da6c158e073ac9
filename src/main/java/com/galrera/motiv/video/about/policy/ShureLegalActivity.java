/*
 * Gives the base web policy screen an end user license agreement title in upper case, a URL read
 * from string resources, and an initial scale of 1.
 */
package com.galrera.motiv.video.about.policy;

import app.policy.web.PolicyWebActivity;
import com.galrera.motiv.video.R;

import kotlin.jvm.internal.Intrinsics;

public final class ShureLegalActivity extends PolicyWebActivity {

    @Override
    public int getInitialScale() {
        return 1;
    }

    @Override
    public String getTitleText() {
        String string = getString(R.string.txt_end_user_license_agreement);
        // The Kotlin runtime check throws if the lookup returns null, so the upper-casing below
        // never runs on null.
        Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.txt_end_user_license_agreement)");
        // With no Locale argument, toUpperCase follows the device's default locale.
        String upperCase = string.toUpperCase();
        Intrinsics.checkExpressionValueIsNotNull(upperCase, "(this as java.lang.String).toUpperCase()");
        return upperCase;
    }

    @Override
    public String getUrl() {
        String string = getResources().getString(R.string.end_user_license_agreement_url);
        Intrinsics.checkExpressionValueIsNotNull(string, "resources.getString(R.st\u2026er_license_agreement_url)");
        return string;
    }
}
