/*
 * Robolectric tests for the first-run analytics prompt and where its answer is stored. The helper
 * opens the prompt, clicks an option and then the done button, and returns the app's default
 * SharedPreferences. The first test launches the main screen with the shown flag cleared and
 * expects the prompt to start. Until the user answers, the presenter holds a no-op analytics
 * object. It then answers and opens settings to check the analytics checkboxes. The second test
 * reads the stored keys after each of the two options.
 */
package com.galrera.motiv.video.analyticsoptin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.analytics.events.NoOpAnalyticsEvents;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.appsettings.SettingsActivity;
import com.galrera.motiv.video.appsettings.view.AppSettingsView;
import com.galrera.motiv.video.mainscreen.MainActivity;
import com.galrera.motiv.video.mainscreen.MainScreenHost;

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

    /**
     * Builds and sets up the prompt, clicks the given option and then the done button, and
     * requires the prompt to be finishing. It then takes the prompt through pause, stop and
     * destroy, so each call starts from a new instance. The prefs it returns are the application's
     * default file, the same one the tests below read.
     */
    private static SharedPreferences choose(int option) {
        ActivityController<AnalyticsOptInActivity> prompt = Robolectric.buildActivity(AnalyticsOptInActivity.class).setup();
        prompt.get().findViewById(option).performClick();
        prompt.get().findViewById(R.id.analytics_done_btn).performClick();
        assertTrue(prompt.get().isFinishing());
        prompt.pause().stop().destroy();
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aNewUserIsAskedAtTheStartAndSettingsShowsTheirAnswer() throws Exception {
        // Installs the host before launch is called, the same order the main-screen controls test
        // uses.
        MainScreenHost.install(true);
        // Removing the shown flag makes this run look like a new user. commit() writes
        // synchronously, so the flag is already gone when launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("prefsAnalyticsOptInShown").commit();
        ActivityController<? extends Activity> main = MainScreenHost.launch();
        Intent prompt = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AnalyticsOptInActivity.class.getName(), prompt.getComponent().getClassName());
        // nothing is reported before the answer
        assertTrue(((MainActivity) main.get()).presenter.analytics instanceof NoOpAnalyticsEvents);

        // The main screen is paused while the prompt is in front and resumed after the answer. No
        // further started activity then shows that the prompt is not opened again once it has been
        // answered.
        main.pause();
        choose(R.id.analytics_dont_share_option);
        main.resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Opens settings as the main screen does, for camera "0" and not the front camera. The
        // recorded intent is then used to build the settings activity.
        SettingsActivity.start(main.get(), "0", false);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        AppSettingsView.PreferencesFragment screen = ((AppSettingsView) settings.get().findViewById(R.id.settings)).settingsFragment;
        assertTrue(screen.dontSendAnalyticsChkBox.isChecked());
        assertFalse(screen.sendAnalyticsChkBox.isChecked());
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void theChoiceIsStoredWhereTheScreensReadIt() {
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion instead of passing.
        SharedPreferences prefs = choose(R.id.analytics_dont_share_option);
        assertFalse(prefs.getBoolean("prefsSendAnalytics", true));
        assertTrue(prefs.getBoolean("prefsAnalyticsOptInShown", false));

        // A second answer on the same preferences overwrites the first one.
        assertTrue(choose(R.id.analytics_share_option).getBoolean("prefsSendAnalytics", false));
    }
}
