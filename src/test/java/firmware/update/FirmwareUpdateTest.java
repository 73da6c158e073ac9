/*
 * Tests the about screen's firmware row end to end: AboutFragment in a plain AppCompatActivity, a
 * StandInMicrophone on the shadowed USB connection, and a StandInUpdateServer serving a feed and
 * zip package from a temporary folder. setUp sets storage and battery, starts the servers, plugs
 * in the microphone, primes AudioDeviceManager.INSTANCE and clears UpdateManager.instance before
 * openAbout, which waits for the screen's first check. Tests enter test mode to point the
 * controller at the server, publish a package, tap the row and drive the dialogs, then assert on
 * what the microphone recorded. Results arrive asynchronously, so waitFor polls while idling the
 * main looper.
 */
package firmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.about.view.AboutView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.about.fragment.AboutFragment;
import app.about.update.FirmwareUpdater;
import app.about.update.UpdateManager;
import app.audio.level.AudioListenerHolder;
import app.audio.level.MediaRecorderController;
import app.ui.model.AboutRowData;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.UsbAudioDevice;
import firmware.server.TestModeTimedInfo;
import updateserver.StandInDownloads;
import updateserver.StandInUpdateServer;
import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.StandInMicrophone;

/**
 * The about screen's firmware row: the check and the update for the connected stand-in
 * microphone, pointed at the stand-in update server through the test-mode dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class})
public class FirmwareUpdateTest {

    // A fresh folder per test, deleted afterwards, holds the feed and packages so no test sees
    // another's.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public StandInUpdateServer server;
    public StandInDownloads downloads;
    public StandInMicrophone mic;
    public AppCompatActivity activity;
    public AboutView view;
    // Replaced on each openAbout, together with view.
    public FirmwareUpdater controller;

    // The activity comes first because the downloads helper, microphone and battery property need
    // it; everything else is ready before openAbout, whose first check starts at once.
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // the phone's shared storage, which the free-space check looks at, and its battery
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // 80 % lets updates through; lowBatteryRefusesTheUpdate drops it to 9 to be refused.
        setBattery(80);
        // This user and password are the tester and secret that enterTestMode's server setting
        // appends in angle brackets.
        server = new StandInUpdateServer(temp.newFolder("server"), "tester", "secret");
        downloads = new StandInDownloads(activity);
        downloads.start();
        mic = StandInMicrophone.stereoTextProtocol();
        mic.plugIn(activity, true);
        // as the main screen found the microphone before settings was opened
        AudioDeviceManager.INSTANCE.context = activity;
        AudioDeviceManager.INSTANCE.activeDevice = new UsbAudioDevice(activity);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefsSendAnalytics", false).commit();
        // The field is static, so clearing it keeps one test's manager and its test mode from
        // reaching the next.
        UpdateManager.instance = null;
        openAbout();
    }

    @After
    public void tearDown() {
        downloads.stop();
        server.stop();
        // attached is static; cleared so the next test does not also find this microphone.
        StandInMicrophone.attached.clear();
    }

    /** Opens the about screen and waits for its firmware row. */
    public void openAbout() throws Exception {
        AboutFragment about = new AboutFragment();
        // as the settings screen hosts it
        about.setListener(new AboutFragment.AboutListener() {
            @Override public void onClose() { }
            @Override public void onContinue() { }
        });
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, about).commitNow();
        // commitNow attaches the fragment synchronously and the idle runs what it posted, so its
        // view and controller can be found.
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.findViewById(R.id.about_screen_view);
        controller = view.controller;
        // the check the screen starts for the microphone has its answer
        waitFor(() -> !controller.ignoreNextResult && firmwareRow() >= 0);
    }

    // Index of the first row with exactly this title, or -1.
    public int row(String title) {
        List<AboutRowData> rows = view.adapter.rows;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).title.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    public int firmwareRow() {
        // An absent title gives -1, so max picks the present row, e.g. max(-1, 6) = 6; -1 if
        // neither exists.
        return Math.max(row(activity.getString(R.string.txt_about_check_for_firmware_update)),
                row(activity.getString(R.string.txt_about_update_firmware)));
    }

    public String subtitle(int title) {
        // Throws IndexOutOfBoundsException when no row has the title, since row then returns -1.
        return view.adapter.rows.get(row(activity.getString(title))).subtitle;
    }

    /** The row's view as the list shows it. */
    public View rowView(int position) {
        // ListView holds child views only for laid-out rows, so it is measured and laid out first,
        // and the adapter position becomes a child index by subtracting the first visible
        // position.
        ListView list = view.findViewById(R.id.list_about);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Ten taps on the app version, then the test-mode form filled in and submitted. */
    public void enterTestMode(String serverSetting) throws Exception {
        View version = rowView(row(activity.getString(R.string.txt_app_version_label))).findViewById(R.id.text_subtitle_detail);
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        // The periods are minutes: the last test reads 60 back as 60 × 60,000 ms and 5 as 5 ×
        // 60,000 ms. The server setting is the feed URL followed by <user><password>.
        AlertDialog enter = controller.updateManager.dialog;
        assertTrue(enter.isShowing());
        ((EditText) enter.findViewById(R.id.editTextNormalPeriod)).setText("60");
        ((EditText) enter.findViewById(R.id.editTextRetryPeriod)).setText("5");
        ((EditText) enter.findViewById(R.id.editTextServerUrl)).setText(serverSetting);
        enter.findViewById(R.id.buttonPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting takes effect asynchronously; the wait ends once the test-mode session has its
        // timer.
        waitFor(() -> ((TestModeTimedInfo) controller.session).timer != null);
    }

    public void setBattery(int percent) {
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // This capacity is the percentage the update's battery check sees.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    /** Serves a feed naming MV7 at version, with a package holding the given DSP script. */
    public void publish(String version, String script) throws IOException {
        String name = "MV7." + version + ".pack";
        // Each publish overwrites the feed, so the next check sees only the latest version.
        Files.write(new File(server.folder, "Updates.xml").toPath(), ("<Updates>\n"
                + "  <Firmware model=\"MV7\" version=\"" + version + "\" url=\"" + name + "\"/>\n"
                + "</Updates>\n").getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.folder, name)))) {
            zip.putNextEntry(new ZipEntry("MV7.manifest.xml"));
            zip.write(("<Manifest><FullVersion>" + version + ".7</FullVersion>"
                    + "<File type=\"A\" version=\"2.1.0.0\"/><File type=\"D\" version=\"1.0.0.3\"/></Manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("DSP-MV7.dat"));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
            // The image's rows are what the microphone records as flash rows.
            zip.putNextEntry(new ZipEntry("MonoIn_StereoOut_24b_96KHz_1.cyacd"));
            zip.write(image().getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** A bootloader image: the header, then four rows of 128 data bytes. */
    public static String image() {
        StringBuilder text = new StringBuilder("1E9602AA0000\n");
        for (int row = 0; row < 4; row++) {
            // Each data line is ':', "00", the row in four hex digits, "0080" (128), 128 hex byte
            // pairs and "00"; row 1 starts ":00000100801F20" since 31 = 0x1F. Bytes peak at 3 × 31
            // + 127 = 220, so the mask changes none.
            StringBuilder line = new StringBuilder(String.format("00%04X0080", row));
            for (int i = 0; i < 128; i++) {
                line.append(String.format("%02X", (row * 31 + i) & 0xff));
            }
            text.append(':').append(line).append("00\n");
        }
        return text.toString();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 s, idling the main looper each pass so posted results are delivered,
        // and sleeping 20 ms between passes; a condition already true passes at once. The last
        // idle runs what the result posted before the caller asserts.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the firmware row and waits for the check's dialog. */
    public AlertDialog check(Callable<AlertDialog> result) throws Exception {
        int position = firmwareRow();
        ListView list = view.findViewById(R.id.list_about);
        // The wait ends once the given controller field is non-null, so a dialog still held in
        // that field from an earlier check ends it at once.
        list.performItemClick(rowView(position), position, position);
        waitFor(() -> result.call() != null);
        return result.call();
    }

    /** Checks, then taps "Update" in the offer. */
    public void checkAndConfirm() throws Exception {
        AlertDialog available = check(() -> controller.availableDialog);
        available.findViewById(R.id.buttonPositive).performClick();
    }

    public String progressTitle() {
        // Null until the updater builds its progress view.
        return controller.updater.ui == null ? null : controller.updater.ui.titleView.getText().toString();
    }

    @Test
    public void checkReportsUpToDateForTheMicsVersionAndOffersANewerPackage() throws Exception {
        assertEquals("2.1.0", subtitle(R.string.txt_about_firmware_version));
        // The microphone reports 2.1.0, so publishing the same version must give up to date and no
        // offer; 2.2.0 then gives the offer.
        publish("2.1.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        AlertDialog upToDate = check(() -> controller.upToDateDialog);
        assertEquals(activity.getString(R.string.txt_firmware_up_to_date_title), text(upToDate, R.id.textTitle));
        assertNull(controller.availableDialog);
        upToDate.findViewById(R.id.buttonPositive).performClick();

        publish("2.2.0", "dspMode=2\n");
        AlertDialog available = check(() -> controller.availableDialog);
        assertTrue(available.isShowing());
        assertEquals("Firmware 2.2.0 available", text(available, R.id.textTitle));
    }

    @Test
    public void updateFlashesScriptAndImageWithProgressAndShowsTheNewVersion() throws Exception {
        publish("2.2.0", "# DSP setup\nsetBlock 19 00000004\ndspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        checkAndConfirm();
        waitFor(() -> activity.getString(R.string.txt_firmware_update_complete_title).equals(progressTitle()));

        assertEquals(100, controller.updater.ui.progressBar.getProgress());
        // The slice runs from "su sup" through the pkgVersion line, hence the +1; "# DSP setup" is
        // absent, so comment lines are not sent.
        assertEquals("[su sup, lock off, setBlock 19 00000004, dspMode=2, pkgVersion 2.2.0 2.1.0.0 1.0.0.3]",
                mic.received.subList(mic.received.indexOf("su sup"), mic.received.indexOf("pkgVersion 2.2.0 2.1.0.0 1.0.0.3") + 1).toString());
        // Four image rows arrive as four 128-byte flash rows.
        assertEquals(4, mic.flashRows.size());
        assertEquals(128, mic.flashRows.get(3).length);
        // the about rows show what the microphone reports after the update
        waitFor(() -> "2.2.0".equals(subtitle(R.string.txt_about_firmware_version)));
        assertEquals("2.2.0", subtitle(R.string.txt_about_package_version));
        // the updater's connections are closed again: only the app's own stays open
        assertEquals(1, mic.links.stream().filter(link -> !link.closed).count());
    }

    @Test
    public void twoPhaseUpdateGoesOnWhenTheMicComesBackAfterTheCooldown() throws Exception {
        // a microphone at package 2.1.0, for which 8.0.0 takes the two-phase update
        mic.values.put("pkgVersion", "2.1.0");
        // The screen is reopened so it reads the package version the microphone now reports.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        openAbout();
        assertEquals("2.1.0", subtitle(R.string.txt_about_package_version));
        // the main screen's watch on audio inputs
        MediaRecorderController recorder = new MediaRecorderController();
        recorder.context = activity;
        recorder.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        recorder.holder = new AudioListenerHolder(recorder);
        recorder.holder.lastState = 11;
        // Registered so the unplug and plug-in below reach the recorder as device changes.
        recorder.audioManager.registerAudioDeviceCallback(recorder.deviceCallback, null);
        publish("8.0.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        checkAndConfirm();
        // the first image, then the cooldown while the microphone restarts
        waitFor(() -> controller.updater.isPaused());
        // The first phase flashes the image but sends none of the script.
        assertEquals(4, mic.flashRows.size());
        assertFalse(mic.received.contains("su sup"));

        // the microphone restarts with the new image
        mic.flashRows.clear();
        mic.unplug(activity);
        shadowOf(Looper.getMainLooper()).idle();
        mic.plugIn(activity, true);
        // Advances the clock 200 ms so callbacks delayed after the plug-in run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> activity.getString(R.string.txt_firmware_update_complete_title).equals(progressTitle()));
        assertEquals(100, controller.updater.ui.progressBar.getProgress());
        assertTrue(mic.received.contains("pkgVersion 8.0.0 2.1.0.0 1.0.0.3"));
        assertEquals(4, mic.flashRows.size());
    }

    @Test
    public void failedOrMissingReplyAbortsWithErrorDialog() throws Exception {
        // The update stops at the getBlock 77 line: the dspMode=2 after it is never sent and
        // nothing is flashed.
        publish("2.2.0", "getBlock 77\ndspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        checkAndConfirm();
        String failed = activity.getString(R.string.txt_firmware_update_unsuccessful_title);
        waitFor(() -> failed.equals(progressTitle()));
        assertFalse(mic.received.contains("dspMode=2"));
        assertTrue(mic.flashRows.isEmpty());

        // no reply within 5 s
        controller.updater.ui.cancelButton.performClick();
        // setBlock now gets no reply, so the next update sends it and then fails; 2.3.0 makes the
        // check offer an update again.
        mic.silent.add("setBlock");
        publish("2.3.0", "setBlock 19 00000004\n");
        checkAndConfirm();
        waitFor(() -> failed.equals(progressTitle()) && mic.received.contains("setBlock 19 00000004"));
        assertTrue(mic.flashRows.isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheCheckError() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        // an empty password: nothing follows the second '<'
        enterTestMode(server.url("Updates.xml") + "<tester><");
        // The server refuses the credentials, so the check ends in the server error dialog.
        AlertDialog error = check(() -> controller.serverErrorDialog);
        assertEquals(activity.getString(R.string.txt_fw_server_connection_error_title), text(error, R.id.textTitle));
        assertNull(controller.availableDialog);
    }

    @Test
    public void lowBatteryRefusesTheUpdate() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        // Lowered after test mode, so the refusal comes from the check when Update is tapped.
        setBattery(9);
        checkAndConfirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.batteryDialog.isShowing());
        assertNull(controller.updater.ui);
        assertFalse(mic.received.contains("su sup"));
    }

    @Test
    public void tenTapsOnTheVersionOpenTestModeKeptOnReopenUntilExitRestoresTheDefaults() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        TestModeTimedInfo first = (TestModeTimedInfo) controller.session;
        assertEquals(server.url("Updates.xml"), first.updateUrl);
        // The session holds the URL without credentials and the periods in ms: 60 min is
        // 3,600,000, 5 min 300,000.
        assertEquals(60 * 60000L, first.normalPeriodMillis);
        assertEquals(5 * 60000L, first.retryPeriodMillis);
        assertTrue(view.adapter.testMode);

        // settings opened again: the new screen's checks still go to the stand-in server
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        openAbout();
        // A new controller, yet its session keeps the test URL and its firmware client the user
        // from the setting.
        TestModeTimedInfo session = (TestModeTimedInfo) controller.session;
        assertEquals(server.url("Updates.xml"), session.updateUrl);
        assertEquals("tester", controller.firmware.user);
        assertTrue(view.adapter.testMode);
        AlertDialog available = check(() -> controller.availableDialog);
        assertEquals("Firmware 2.2.0 available", text(available, R.id.textTitle));
        available.findViewById(R.id.buttonNegative).performClick();

        // The test-mode button on the version row opens the exit dialog, which shows the server in
        // use.
        rowView(row(activity.getString(R.string.txt_app_version_label))).findViewById(R.id.button_test_mode_on).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(server.url("Updates.xml"), ((TextView) exit.findViewById(R.id.serverUrl)).getText().toString());
        exit.findViewById(R.id.buttonPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // session was read before exit, so these asserts show exit reset it in place to 24 h
        // normal and 1 h retry periods, with nothing pending and test mode off.
        assertEquals("https://updates.example/app/Updates.xml", session.updateUrl);
        assertEquals(24 * 60 * 60000L, session.normalPeriodMillis);
        assertEquals(60 * 60000L, session.retryPeriodMillis);
        assertFalse(controller.updateManager.isPending());
        assertFalse(view.adapter.testMode);
    }
}
