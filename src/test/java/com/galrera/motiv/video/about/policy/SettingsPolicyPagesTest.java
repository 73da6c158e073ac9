/*
 * Opens each PolicyWebActivity subclass through Robolectric's full setup and keeps its controller
 * in opened so tearDown can destroy it. Each test then checks the toolbar title and the URL the
 * WebView loaded. loadedUrl reads the shadow WebView's last loaded URL, which Robolectric records
 * instead of fetching the page.
 */
package com.galrera.motiv.video.about.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.policy.web.PolicyWebActivity;

import com.galrera.motiv.video.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each policy page opens in PolicyWebActivity with its own title and page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPolicyPagesTest {

    /**
     * Holds every controller opened, so tearDown destroys each one even when an assertion fails
     * partway.
     */
    private final List<ActivityController<? extends PolicyWebActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<? extends PolicyWebActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private PolicyWebActivity open(Class<? extends PolicyWebActivity> page) {
        // setup runs create, start, postCreate, resume and visible, so the page has loaded by the
        // time it returns.
        ActivityController<? extends PolicyWebActivity> controller = Robolectric.buildActivity(page).setup();
        opened.add(controller);
        return controller.get();
    }

    private static String loadedUrl(PolicyWebActivity activity) {
        // Each page's layout must have R.id.webview as a WebView, or this cast fails.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void policyPagesShowTheirTitleAndPage() throws IOException {
        PolicyWebActivity privacy = open(ShurePrivacyPolicyActivity.class);
        // Two pages upper-case their header string for the title, while the disclaimer below uses
        // its title string as written.
        assertEquals(privacy.getString(R.string.txt_shure_privacy_policy_header).toUpperCase(),
                privacy.toolbar.getTitle().toString());
        assertEquals(privacy.getString(R.string.privacy_policy_url), loadedUrl(privacy));

        PolicyWebActivity legal = open(ShureLegalActivity.class);
        assertEquals(legal.getString(R.string.txt_end_user_license_agreement).toUpperCase(),
                legal.toolbar.getTitle().toString());
        assertEquals(legal.getString(R.string.end_user_license_agreement_url), loadedUrl(legal));

        PolicyWebActivity disclaimer = open(UnsolicitedPolicyActivity.class);
        assertEquals(disclaimer.getString(R.string.txt_feedback_disclaimer_title),
                disclaimer.toolbar.getTitle().toString());
        assertEquals("file:///android_asset/html/motiv_feedback_legal.html", loadedUrl(disclaimer));
        // Opens the same asset directly to show it exists and is not empty, since read returns -1
        // only at end of stream.
        try (InputStream page = disclaimer.getAssets().open("html/motiv_feedback_legal.html")) {
            assertTrue(page.read() != -1);
        }
    }
}
