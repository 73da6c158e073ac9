package com.galrera.motiv.video.analyticsoptin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.galrera.motiv.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The first-run analytics prompt stores the choice in the default preferences, which the main
 * screen, settings and about read.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest {

    private static SharedPreferences choose(int option) {
        ActivityController<AnalyticsOptInActivity> prompt = Robolectric.buildActivity(AnalyticsOptInActivity.class).setup();
        prompt.get().findViewById(option).performClick();
        prompt.get().findViewById(R.id.analytics_done_btn).performClick();
        assertTrue(prompt.get().isFinishing());
        prompt.pause().stop().destroy();
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theChoiceIsStoredWhereTheScreensReadIt() {
        SharedPreferences prefs = choose(R.id.analytics_dont_share_option);
        assertFalse(prefs.getBoolean("prefsSendAnalytics", true));
        assertTrue(prefs.getBoolean("prefsAnalyticsOptInShown", false));

        assertTrue(choose(R.id.analytics_share_option).getBoolean("prefsSendAnalytics", false));
    }
}
