/*
 * Tests PresetsListActivity and PresetDetailActivity directly on three preset files written before
 * each test: Vocal for MV7, and Guitar and Talk for MV88, with distinct modification times.
 * openList launches the list with a mic name and versions 1.2 and 3.4, which match the files.
 * Helpers read and click rows and menu items and drive the latest dialog. Since Robolectric only
 * records started activities, openDetails and returnResult carry intents and results between list
 * and details by hand. Tests cover grouping, search, multi-select deletion, the details rows,
 * rename, delete and the apply result the list returns.
 */
package com.galrera.motiv.video.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.dsp.AudioDeviceController;
import app.presets.list.ui.PresetListAdapter;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.presets.common.PresetData;
import com.galrera.motiv.video.presets.list.PresetsListActivity;
import com.galrera.motiv.video.presets.presetsdetail.PresetDetailActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The preset list and details screens, run as MicSetupActivity starts them, on preset files in
 * the app's Presets folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetsScreensTest {

    /**
     * Header rows show a shortened form of these names, as the expected row lists in the tests
     * show.
     */
    private static final String MV88 = "Acme MV88+";
    private static final String MV7 = "Acme MV7";

    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void writePresets() throws IOException {
        dir = new File(context.getApplicationInfo().dataDir, "Presets");
        dir.mkdirs();
        // Each file gets its own modification time; writePreset converts the seconds given here to
        // the milliseconds setLastModified takes.
        writePreset("Vocal", MV7, 3000);
        writePreset("Guitar", MV88, 2000);
        writePreset("Talk", MV88, 1000);
    }

    private void writePreset(String name, String mic, long modified) throws IOException {
        // Every setting is filled in so the details screen has a value for each row. The versions
        // equal those openList passes, so Apply is accepted unless a test changes them.
        PresetData data = new PresetData();
        data.setMicName(mic);
        data.setFwVersion("1.2");
        data.setDspVersion("3.4");
        data.setMode(2);
        data.setHasMicGain(true);
        data.setGain(12.5f);
        data.setHasMonitorMix(true);
        data.setMonitorMix(40);
        data.setStereoMode(AudioDeviceController.StereoMode.LR_STEREO);
        data.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_90_DEG);
        data.setStereoSwap(AudioDeviceController.Switch.ON);
        data.setLimiter(AudioDeviceController.Switch.ON);
        data.setCompressor(AudioDeviceController.CompressorMode.HEAVY);
        data.setHpf(AudioDeviceController.HpfMode.HPF_75HZ);
        data.setBoost(AudioDeviceController.BoostLevel.BOOST_20DB);
        data.setEqualizer(new Float[] {4f, 0f, -6f, 2f, 0f});
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new Gson().toJson(data));
        }
        // The return value of setLastModified is not checked; a failure would only show up as an
        // unexpected row order.
        file.setLastModified(modified * 1000);
    }

    private PresetsListActivity openList(String micName) {
        Intent intent = new Intent(context, PresetsListActivity.class);
        intent.putExtra("micName", micName);
        intent.putExtra("fwVersion", "1.2");
        intent.putExtra("dspVersion", "3.4");
        PresetsListActivity activity = Robolectric.buildActivity(PresetsListActivity.class, intent).setup().get();
        // The RecyclerView creates child rows only after measure and layout, which a Robolectric
        // window does not do by itself here.
        layout(activity.findViewById(R.id.recyclerview_preset));
        return activity;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /**
     * Builds a text picture of the list. A row whose rl_mic_name part is visible becomes "# " plus
     * its trimmed header, and any other row becomes its file name. The looper is idled and the
     * list laid out again first, so adapter changes made since the last call appear.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_preset);
        ShadowLooper.idleMainLooper();
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.textview_mic_name);
            TextView name = row.findViewById(R.id.txt_filename);
            rows.add(row.findViewById(R.id.rl_mic_name).getVisibility() == View.VISIBLE
                    ? "# " + header.getText().toString().trim() : name.getText().toString());
        }
        return rows;
    }

    /**
     * A row matches only if its file name equals name and rl_preset_row is visible, so header rows
     * are never clicked. No match fails the test.
     */
    private static void clickRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_preset);
        ShadowLooper.idleMainLooper();
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.txt_filename)).getText())
                    && row.findViewById(R.id.rl_preset_row).getVisibility() == View.VISIBLE) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void clickMenu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction runs the item's action as a tap would, without opening the menu.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static String dialogTitle() {
        return ((TextView) latestDialog().findViewById(R.id.textTitle)).getText().toString();
    }

    private static void confirmDialog() {
        latestDialog().findViewById(R.id.buttonPositive).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void renameTo(String name) {
        ((EditText) latestDialog().findViewById(R.id.editTextName)).setText(name);
        confirmDialog();
    }

    /** Opens the details of a row as the list does and returns the details screen. */
    private static PresetDetailActivity openDetails(PresetsListActivity list, String name) {
        clickRow(list, name);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        PresetDetailActivity details = Robolectric.buildActivity(PresetDetailActivity.class, intent).setup().get();
        layout(details.findViewById(R.id.recyclerview_details));
        return details;
    }

    /**
     * The details screen must have finished. Its result code and intent are delivered to the list
     * with a new intent naming PresetDetailActivity as the request.
     */
    private static void returnResult(PresetsListActivity list, Activity details) {
        assertTrue(details.isFinishing());
        shadowOf(list).receiveResult(new Intent(list, PresetDetailActivity.class),
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listGroupsPresetsByMicWithTheCurrentMicFirst() {
        // The group of the mic passed to openList comes first, followed by the other mic's group,
        // each under its header row.
        PresetsListActivity list = openList(MV7);
        assertEquals(List.of("# MV7", "Vocal", "# MV88+", "Guitar", "Talk"), rows(list));

        list = openList(MV88);
        assertEquals(List.of("# MV88+", "Guitar", "Talk", "# MV7", "Vocal"), rows(list));
    }

    @Test
    public void searchFiltersCaseInsensitivelyAndClosingRestores() {
        PresetsListActivity list = openList(MV88);
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        TextView noResult = list.findViewById(R.id.no_result_text);

        // "tAL" matches Talk but not Guitar, and the header stays with its one remaining preset.
        // "zzz" matches nothing, so no rows remain, not even headers, and no_result_text appears.
        search.setQuery("tAL", false);
        assertEquals(List.of("# MV88+", "Talk"), rows(list));
        assertEquals(View.GONE, noResult.getVisibility());

        search.setQuery("zzz", false);
        assertEquals(List.of(), rows(list));
        assertEquals(View.VISIBLE, noResult.getVisibility());

        // Clearing the query and collapsing the search brings back all five rows: two headers and
        // three presets.
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals(5, rows(list).size());
        assertEquals(View.GONE, noResult.getVisibility());
    }

    @Test
    public void selectModeDeletesTheChosenFilesAfterConfirmingAndDropsEmptyHeaders() {
        PresetsListActivity list = openList(MV88);
        View delete = list.findViewById(R.id.button_preset_delete);
        // Select mode shows the actions bar with delete disabled until at least one row is chosen.
        clickMenu(list, R.id.action_select);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_preset_actions).getVisibility());
        assertFalse(delete.isEnabled());

        clickRow(list, "Vocal");
        assertTrue(delete.isEnabled());
        delete.performClick();
        assertEquals(context.getString(R.string.txt_delete_preset_title), dialogTitle());
        // The file still exists while the dialog is open; only confirming deletes it. With Vocal
        // gone, the MV7 group is empty, so its header disappears too.
        assertTrue(new File(dir, "Vocal").exists());
        confirmDialog();
        assertFalse(new File(dir, "Vocal").exists());
        assertEquals(List.of("# MV88+", "Guitar", "Talk"), rows(list));

        clickMenu(list, R.id.action_select);
        // Select all followed by delete empties the folder, leaving no rows and showing
        // no_result_text.
        list.findViewById(R.id.preset_selectall).performClick();
        delete.performClick();
        confirmDialog();
        assertEquals(0, dir.list().length);
        assertEquals(List.of(), rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_result_text).getVisibility());
    }

    @Test
    public void detailsShowEachSettingOfThePreset() {
        PresetDetailActivity details = openDetails(openList(MV88), "Guitar");
        RecyclerView rows = details.findViewById(R.id.recyclerview_details);
        List<String> shown = new ArrayList<>();
        View eqGraph = null;
        // Each row becomes "title=value" when its value text is visible and the title alone
        // otherwise; the row with a visible equalizer summary is kept for the check below.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.textview_row_title)).getText().toString();
            TextView value = row.findViewById(R.id.txt_row_value);
            shown.add(title + (value.getVisibility() == View.VISIBLE ? "=" + value.getText() : ""));
            if (row.findViewById(R.id.view_equalizer_summary).getVisibility() == View.VISIBLE) {
                eqGraph = row;
            }
        }
        // Values come from writePreset: gain 12.5 shows as "12.5 dB", mode 2 as Singing, LR_STEREO
        // with WIDTH_90_DEG as "Stereo Width - 90°", HPF_75HZ as "75 Hz" and BOOST_20DB as "+20
        // dB". Monitor Mix and EQ rows show no text value.
        assertEquals(List.of("Microphone=" + MV88, "Mic Gain=12.5 dB", "Monitor Mix", "Mode=Singing",
                "Stereo=Stereo Width - 90\u00B0", "Limiter=On", "Compressor=Heavy",
                "High Pass Filter=75 Hz", "Left/Right Swap=On", "Boost=+20 dB", "EQ"), shown);
        assertNotNull(eqGraph);
        assertEquals("Guitar", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void renameFromDetailsRefusesDuplicatesAndTheListShowsTheNewName() {
        PresetsListActivity list = openList(MV88);
        PresetDetailActivity details = openDetails(list, "Guitar");

        details.findViewById(R.id.textview_preset_rename).performClick();
        // "talk" is refused even though only "Talk" exists, so the duplicate check ignores case;
        // Guitar keeps its file.
        renameTo("talk");
        assertEquals(context.getString(R.string.txt_cannot_rename_file_title), dialogTitle());
        assertTrue(new File(dir, "Guitar").exists());

        details.findViewById(R.id.textview_preset_rename).performClick();
        renameTo("Lead");
        assertFalse(new File(dir, "Guitar").exists());
        assertTrue(new File(dir, "Lead").exists());
        assertEquals("Lead", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());

        // After the details close and their result arrives, the list reloads and Lead takes
        // Guitar's place in the MV88 group.
        clickMenu(details, R.id.action_preset_details_close);
        returnResult(list, details);
        assertEquals(List.of("# MV88+", "Lead", "Talk", "# MV7", "Vocal"), rows(list));
    }

    @Test
    public void renameRefusesAnInvalidName() {
        PresetDetailActivity details = openDetails(openList(MV88), "Guitar");
        details.findViewById(R.id.textview_preset_rename).performClick();
        // A name starting with a period gets the invalid-filename dialog with the leading-period
        // message; the file stays and the details screen stays open.
        renameTo(".hidden");
        assertEquals(context.getString(R.string.txt_filename_invalid_title), dialogTitle());
        assertEquals(context.getString(R.string.txt_filename_leading_period_message),
                ((TextView) latestDialog().findViewById(R.id.textMessage)).getText().toString());
        assertTrue(new File(dir, "Guitar").exists());
        assertFalse(details.isFinishing());
    }

    @Test
    public void deleteFromDetailsRemovesTheFileAndTheRow() {
        PresetsListActivity list = openList(MV88);
        PresetDetailActivity details = openDetails(list, "Vocal");
        // Confirming deletion removes the file and finishes the details screen; once its result
        // reaches the list, Vocal and its now empty MV7 header are gone.
        details.findViewById(R.id.textview_preset_delete).performClick();
        confirmDialog();
        assertFalse(new File(dir, "Vocal").exists());
        returnResult(list, details);
        assertEquals(List.of("# MV88+", "Guitar", "Talk"), rows(list));
    }

    @Test
    public void applyReturnsThePresetPathToTheCaller() {
        PresetsListActivity list = openList(MV88);
        PresetDetailActivity details = openDetails(list, "Talk");
        details.findViewById(R.id.textview_preset_apply).performClick();
        assertEquals(context.getString(R.string.txt_apply_preset), dialogTitle());
        confirmDialog();
        // Confirming apply records "Is Applied Preset" in the default preferences. When the result
        // reaches the list, the list finishes with RESULT_OK and the preset's path.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Is Applied Preset", false));

        returnResult(list, details);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(new File(dir, "Talk").getPath(), shadowOf(list).getResultIntent().getStringExtra("presetPath"));
    }

    @Test
    public void applyIsRefusedWhenTheFirmwareDiffers() {
        Intent intent = new Intent(context, PresetsListActivity.class);
        intent.putExtra("micName", MV88);
        // Firmware 9.9 differs from the 1.2 saved in the files, so Apply shows the incompatible
        // dialog, and confirming it leaves the details screen open.
        intent.putExtra("fwVersion", "9.9");
        intent.putExtra("dspVersion", "3.4");
        PresetsListActivity list = Robolectric.buildActivity(PresetsListActivity.class, intent).setup().get();
        layout(list.findViewById(R.id.recyclerview_preset));
        PresetDetailActivity details = openDetails(list, "Talk");
        details.findViewById(R.id.textview_preset_apply).performClick();
        assertEquals(context.getString(R.string.txt_preset_incompatible), dialogTitle());
        confirmDialog();
        assertFalse(details.isFinishing());
    }
}
