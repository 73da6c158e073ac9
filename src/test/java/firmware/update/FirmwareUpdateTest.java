package firmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.about.fragment.AboutFragment;
import app.about.update.DialogType;
import app.about.update.FirmwareUpdater;
import app.about.update.ShowProgressTask;
import app.about.update.TestModeClickListener;
import app.about.update.UpdateManager;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.UsbAudioDevice;
import b.t.v;
import firmware.server.TestModeTimedInfo;
import updateserver.StandInDownloads;
import updateserver.StandInUpdateServer;
import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.StandInMicrophone;

/**
 * The about screen's firmware update: FirmwareUpdater with the updater made for the connected
 * microphone, pointed at the stand-in update server through the test-mode setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class})
public class FirmwareUpdateTest {

    /** Stands in for the about view: records what the updater tells it. */
    public static class AboutEvents implements FirmwareUpdater.UpdaterListener {
        public final List<String> events = new ArrayList<>();

        @Override public void onUpdateStarted() { events.add("started"); }
        @Override public void onUpdateMessage(String deviceName, String warning) { events.add("message " + deviceName); }
        @Override public void onUpdateFinished() { events.add("finished"); }
        @Override public void setUpdateLabel(String updateLabel) { }
        @Override public void setUpdateEnabled(boolean b) { events.add("testMode " + b); }
        @Override public void onUpdateChoice(String deviceName, String action, String url) { events.add(action); }
        @Override public void onInstallPrompt(String result, String product, String model, String version) {
            events.add(result + " " + version);
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public StandInUpdateServer server;
    public StandInDownloads downloads;
    public StandInMicrophone mic;
    public AppCompatActivity activity;
    public AboutEvents about = new AboutEvents();
    public FirmwareUpdater controller;
    public UpdateManager testMode;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // the phone's shared storage, which the free-space check looks at, and its battery
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        setBattery(80);
        server = new StandInUpdateServer(temp.newFolder("server"), "tester", "secret");
        downloads = new StandInDownloads(activity);
        downloads.start();
        mic = StandInMicrophone.stereoTextProtocol();
        mic.plugIn(activity, true);
        AudioDeviceManager.INSTANCE.activeDevice = new UsbAudioDevice(activity);

        // as the about view builds its controller and the firmware row its updater
        controller = new FirmwareUpdater(activity, about);
        controller.deviceFirmwareVersion = "2.1.0.3";
        controller.updater = v.a(activity, StandInMicrophone.VENDOR_ID, StandInMicrophone.TEXT_STEREO_PRODUCT);
        controller.updater.setServerConfig(controller.firmware);
        UpdateManager.instance = null;
        testMode = UpdateManager.getInstance();
        testMode.setContext(activity);
        testMode.initialize(controller.firmware);
        testMode.setCallback(controller.updateCallback);
    }

    @After
    public void tearDown() {
        downloads.stop();
        server.stop();
        StandInMicrophone.attached.clear();
    }

    /** Fills in and submits the test-mode form, then waits for the check it starts. */
    public void enterTestMode(String serverSetting) throws Exception {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        EditText period = new EditText(activity);
        EditText retry = new EditText(activity);
        EditText url = new EditText(activity);
        period.setText("60");
        retry.setText("5");
        url.setText(serverSetting);
        new TestModeClickListener(period, retry, url, activity, dialog, testMode.dialogListener, DialogType.APPLY)
                .onClick(null);
        waitFor(() -> ((TestModeTimedInfo) controller.session).timer != null);
    }

    public void setBattery(int percent) {
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    /** Serves a feed naming MV7 at version, with a package holding the given DSP script. */
    public void publish(String version, String script) throws IOException {
        String name = "MV7." + version + ".pack";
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
            zip.putNextEntry(new ZipEntry("MonoIn_StereoOut_24b_96KHz_1.cyacd"));
            zip.write(image().getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** A bootloader image: the header, then four rows of 128 data bytes. */
    public static String image() {
        StringBuilder text = new StringBuilder("1E9602AA0000\n");
        for (int row = 0; row < 4; row++) {
            StringBuilder line = new StringBuilder(String.format("00%04X0080", row));
            for (int i = 0; i < 128; i++) {
                line.append(String.format("%02X", (row * 31 + i) & 0xff));
            }
            text.append(':').append(line).append("00\n");
        }
        return text.toString();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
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
        new ShowProgressTask(controller).run();
        waitFor(() -> result.call() != null);
        return result.call();
    }

    @Test
    public void checkOffersNewerPackageAndReportsUpToDate() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");

        AlertDialog available = check(() -> controller.availableDialog);
        assertTrue(available.isShowing());
        assertEquals("Firmware 2.2.0 available", text(available, R.id.textTitle));

        controller.availableDialog = null;
        controller.deviceFirmwareVersion = "2.2.0";
        AlertDialog upToDate = check(() -> controller.upToDateDialog);
        assertEquals(activity.getString(R.string.txt_firmware_up_to_date_title), text(upToDate, R.id.textTitle));
    }

    /** Checks, then taps "Update" in the offer. */
    public void checkAndConfirm() throws Exception {
        AlertDialog available = check(() -> controller.availableDialog);
        available.findViewById(R.id.buttonPositive).performClick();
    }

    @Test
    public void updateFlashesScriptAndImageWithProgressAndReportsNewVersion() throws Exception {
        publish("2.2.0", "# DSP setup\nsetBlock 19 00000004\ndspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        checkAndConfirm();
        waitFor(() -> about.events.contains("Pass 2.2.0"));

        ProgressDialog progress = controller.updater.ui;
        assertEquals(activity.getString(R.string.txt_firmware_update_complete_title), progress.titleView.getText().toString());
        assertEquals(100, progress.progressBar.getProgress());
        assertEquals("[su sup, lock off, setBlock 19 00000004, dspMode=2, pkgVersion 2.2.0 2.1.0.0 1.0.0.3]",
                mic.received.subList(mic.received.indexOf("su sup"), mic.received.size()).toString());
        assertEquals(4, mic.flashRows.size());
        assertEquals(128, mic.flashRows.get(3).length);
        // the microphone reports the new version when asked again
        controller.requestDeviceInfo();
        waitFor(() -> "2.2.0".equals(AudioDeviceManager.INSTANCE.activeDevice.getEngine().getPackageVersion()));
    }

    @Test
    public void failedOrMissingReplyAbortsWithErrorDialog() throws Exception {
        publish("2.2.0", "getBlock 77\ndspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        checkAndConfirm();
        waitFor(() -> about.events.contains("Fail 2.2.0"));
        assertEquals(activity.getString(R.string.txt_firmware_update_unsuccessful_title),
                controller.updater.ui.titleView.getText().toString());
        assertFalse(mic.received.contains("dspMode=2"));
        assertTrue(mic.flashRows.isEmpty());

        // no reply within 5 s
        about.events.clear();
        controller.updater.ui.cancelButton.performClick();
        mic.silent.add("setBlock");
        publish("2.3.0", "setBlock 19 00000004\n");
        controller.availableDialog = null;
        checkAndConfirm();
        waitFor(() -> about.events.contains("Fail 2.3.0"));
        assertTrue(mic.flashRows.isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheCheckError() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><wrong>");
        AlertDialog error = check(() -> controller.serverErrorDialog);
        assertEquals(activity.getString(R.string.txt_fw_server_connection_error_title), text(error, R.id.textTitle));
        assertNull(controller.availableDialog);
    }

    @Test
    public void lowBatteryRefusesTheUpdate() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        enterTestMode(server.url("Updates.xml") + "<tester><secret>");
        setBattery(9);
        checkAndConfirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.batteryDialog.isShowing());
        assertNull(controller.updater.ui);
        assertFalse(mic.received.contains("su sup"));
    }

    @Test
    public void tenTapsOnTheVersionOpenTestModeUsedUntilExitRestoresTheDefaults() throws Exception {
        publish("2.2.0", "dspMode=2\n");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefsSendAnalytics", false).commit();
        UpdateManager.instance = null;
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AboutFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        AboutView view = activity.findViewById(R.id.about_screen_view);
        for (int i = 0; i < 10; i++) {
            view.onVersionClick();
        }
        AlertDialog enter = view.controller.updateManager.dialog;
        assertTrue(enter.isShowing());
        ((EditText) enter.findViewById(R.id.editTextNormalPeriod)).setText("60");
        ((EditText) enter.findViewById(R.id.editTextRetryPeriod)).setText("5");
        ((EditText) enter.findViewById(R.id.editTextServerUrl)).setText(server.url("Updates.xml") + "<tester><secret>");
        enter.findViewById(R.id.buttonPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TestModeTimedInfo session = (TestModeTimedInfo) view.controller.session;
        // the check that entering test mode starts goes to the stand-in server
        waitFor(() -> session.timer != null);
        assertEquals(server.url("Updates.xml"), session.updateUrl);
        assertEquals("tester", view.controller.firmware.user);
        assertEquals(60 * 60000L, session.normalPeriodMillis);
        assertEquals(5 * 60000L, session.retryPeriodMillis);
        assertTrue(view.adapter.testMode);

        view.onTestModeClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(server.url("Updates.xml"), ((TextView) exit.findViewById(R.id.serverUrl)).getText().toString());
        exit.findViewById(R.id.buttonPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://updates.example/app/Updates.xml", session.updateUrl);
        assertEquals(24 * 60 * 60000L, session.normalPeriodMillis);
        assertEquals(60 * 60000L, session.retryPeriodMillis);
        assertFalse(view.controller.updateManager.isPending());
        assertFalse(view.adapter.testMode);
    }
}
