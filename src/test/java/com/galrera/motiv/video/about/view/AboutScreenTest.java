/*
 * Hosts AboutFragment in a plain AppCompatActivity with the built-in microphone active, then finds
 * rows by their title strings. row returns a title's index in AboutView's adapter rows. click
 * performs an item click at that index and returns the next intent the activity started. Each test
 * can therefore check what a row launches without running the target activity.
 */
package com.galrera.motiv.video.about.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.about.fragment.AboutFragment;
import app.ui.model.AboutRowData;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.about.policy.ShureLegalActivity;
import com.galrera.motiv.video.about.policy.ShurePrivacyPolicyActivity;
import com.galrera.motiv.video.about.policy.UnsolicitedPolicyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The about rows as the settings screen shows them, through AboutFragment and AboutView. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * The list whose positions are taken to match indexes in the adapter's rows.
     */
    private ListView list;

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity set up in setUp, together with its fragment.
        controller.pause().stop().destroy();
    }

    @Before
    public void setUp() {
        // The main screen makes the built-in microphone the active device before anything else.
        AudioDeviceManager.INSTANCE.activeDevice = new BuiltinMicrophone(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AboutFragment()).commitNow();
        // Runs work the fragment posted after commitNow, so the rows exist before the list is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.list_about);
    }

    private int row(int title) {
        List<AboutRowData> rows = ((AboutView) activity.findViewById(R.id.about_screen_view)).adapter.rows;
        // Linear scan in which the first row with a matching title wins.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).title.equals(activity.getString(title))) {
                return i;
            }
        }
        // Fails the test with the title that no row has.
        throw new AssertionError("no row " + activity.getString(title));
    }

    private Intent click(int title) {
        int position = row(title);
        // Passes a null view and uses the position as the id; the call reaches the list's item
        // click listener.
        list.performItemClick(null, position, position);
        // Robolectric removes the intent from its queue as it returns it, so successive clicks
        // each see their own. It returns null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheAppVersion() {
        AboutRowData version = ((AboutView) activity.findViewById(R.id.about_screen_view)).adapter.rows
                .get(row(R.string.txt_app_version_label));
        assertEquals("1.6.1.8", version.subtitle);
    }

    @Test
    public void helpAndFeedbackRowsSendTheirIntents() {
        Intent guide = click(R.string.txt_about_app_user_guide);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        // The user guide row opens its URL with ACTION_VIEW.
        assertEquals(Uri.parse(activity.getString(R.string.user_guide_url)), guide.getData());

        Intent problem = click(R.string.txt_about_report_problem);
        assertEquals(Intent.ACTION_SENDTO, problem.getAction());
        // Problem reports go to a mail app through a mailto URI. The subject holds the app version
        // and the body opens with the prompt string.
        assertEquals("mailto", problem.getData().getScheme());
        assertTrue(problem.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.6.1.8"));
        assertTrue(problem.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.txt_feedback_problem_prompt)));

        Intent feedback = click(R.string.txt_about_send_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback uses the same ACTION_SENDTO, and its different subject tells the two rows
        // apart.
        assertNotEquals(problem.getStringExtra(Intent.EXTRA_SUBJECT), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void policyRowsOpenTheirPages() {
        // Policy rows start explicit intents, and only the target class name is compared.
        assertEquals(ShurePrivacyPolicyActivity.class.getName(),
                click(R.string.txt_privacy_policy).getComponent().getClassName());
        assertEquals(ShureLegalActivity.class.getName(),
                click(R.string.txt_end_user_license_agreement).getComponent().getClassName());
        assertEquals(UnsolicitedPolicyActivity.class.getName(),
                click(R.string.txt_feedback_disclaimer_title).getComponent().getClassName());
    }
}
