/*
 * Drives VideoLibraryActivity on files the test writes itself, checking the list, selection
 * through the options menu, and the delete, rename, info and share actions. setUp resets two
 * framework statics and points the app's preferences at a folder on shared storage. It then
 * empties that folder, writes five files and only then opens the activity, so every test starts
 * from the same listing. menu fires an options item and re-lays out the list, row lays out before
 * fetching a view holder, and select combines both. Tests that write more files call open again to
 * get a new activity on the folder.
 */
package com.galrera.motiv.video.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.files.adapter.VideoAdapter;
import app.files.model.VideoFile;
import app.files.viewmodel.VideoListViewModel;
import storage.StorageHelper;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.player.VideoPlayerActivity;
import com.galrera.motiv.video.videolibrary.view.VideoLibraryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    /**
     * The two listed fixture files, kept so tests can check on disk what delete and rename did;
     * older also locates the folder for files written later.
     */
    private File older;
    private File newer;
    private VideoLibraryActivity activity;

    /**
     * Order matters: statics are reset and preferences written before StorageHelper and the
     * activity read them, and the folder is filled before open lists it.
     */
    @Before
    public void setUp() throws Exception {
        // The ViewModel factory keeps the first test's Application in a static; each test has its own.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // FileProvider keeps the first test's folders in a static; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The folder chosen in the settings, on the shared storage.
        File chosen = new File(Environment.getExternalStorageDirectory(), "Motiv Video");
        chosen.mkdirs();
        // With prefsDirectoryCheck true the app takes prefsDirectoryPath as its folder; the
        // unmounted-storage test sets the flag false to reach the fallback. commit writes
        // synchronously, so StorageHelper below already sees the path.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE).edit()
                .putBoolean("prefsDirectoryCheck", true).putString("prefsDirectoryPath", chosen.getPath()).commit();
        // Taken from StorageHelper rather than from chosen, so the files land wherever the app
        // itself looks.
        File folder = new File(new StorageHelper(RuntimeEnvironment.getApplication()).getDirectoryPath());
        // Removes anything left in the folder, so only the files written below can appear.
        for (File left : folder.listFiles()) {
            left.delete();
        }
        // Only these two are listed, newer first since 2,000,000 ms is later than 1,000,000 ms.
        // newer's 1,572,864 bytes are 1.5 × 1,048,576, shown by info as "Size: 1.50 MB".
        older = write(folder, "older.mp4", 2000, 1_000_000L);
        newer = write(folder, "newer.mp4", 1_572_864, 2_000_000L);
        // These three have the latest time, 3,000,000 ms, so any one listed would take position 0;
        // the first test shows an upper-case extension, an empty file and a leading dot are all
        // left out.
        write(folder, "upper.MP4", 10, 3_000_000L);
        write(folder, "empty.mp4", 0, 3_000_000L);
        write(folder, ".hidden.mp4", 10, 3_000_000L);
        open();
        layout();
    }

    /** Opens the library on the folder's videos as they are now. */
    private void open() {
        // setupActivity runs create, start and resume; idling the main looper then runs what the
        // activity posted before a test reads the adapter.
        activity = Robolectric.setupActivity(VideoLibraryActivity.class);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes size zero bytes and sets the modification time in milliseconds since the epoch; only
     * the order of these times matters, as the list sorts by them and info checks just the "Date:
     * " prefix.
     */
    private static File write(File folder, String name, int size, long modified) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * RecyclerView creates and binds view holders only during layout, so without this measure and
     * layout at 1080 × 1920 px findViewHolderForAdapterPosition has nothing to return.
     */
    private RecyclerView layout() {
        RecyclerView list = activity.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Lays out first so the holder shows the adapter's latest state; an off-screen position gives
     * null, so tests pass only visible ones.
     */
    private VideoAdapter.VideoViewHolder row(int position) {
        return (VideoAdapter.VideoViewHolder) layout().findViewHolderForAdapterPosition(position);
    }

    /**
     * Fails unless the menu handled the item, then re-lays out so rows show what the action
     * changed.
     */
    private void menu(int id) {
        assertTrue(activity.optionsMenu.performIdentifierAction(id, 0));
        layout();
    }

    /**
     * With no positions this only enters selection mode, which the unselect test relies on.
     */
    private void select(int... positions) {
        menu(R.id.option_select);
        for (int position : positions) {
            row(position).checkbox.performClick();
        }
    }

    private static List<String> names(List<VideoFile> videos) {
        List<String> names = new ArrayList<>();
        for (VideoFile video : videos) {
            names.add(video.getName());
        }
        return names;
    }

    /**
     * The Glide tag is where Glide keeps a request on the view, so a non-null tag shows a
     * thumbnail load was started for the row.
     */
    @Test
    public void listsMp4FilesNewestFirstWithNameAndThumbnail() {
        assertEquals(List.of("newer.mp4", "older.mp4"), names(activity.adapter.videos));
        VideoAdapter.VideoViewHolder first = row(0);
        assertEquals("newer.mp4", first.filenameView.getText().toString());
        assertEquals("older.mp4", row(1).filenameView.getText().toString());
        assertNotNull(first.thumbnail.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    @Test
    public void tappingAVideoOpensThePlayerOnIt() {
        // Position 1 is older.mp4, so the player must get that file's absolute path as filePath.
        row(1).layout.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, VideoPlayerActivity.class), started.getComponent());
        assertEquals(older.getAbsolutePath(), started.getStringExtra("filePath"));
    }

    @Test
    public void selectAndUnselectThroughTheOptionsMenu() {
        // One tick shows every row's checkbox and the selection actions; a second hides rename and
        // info, and selectedPositions keeps tick order. Unselect hides and clears all checkboxes.
        select(0);
        assertEquals(View.VISIBLE, row(1).checkbox.getVisibility());
        assertTrue(activity.optionsMenu.findItem(R.id.option_unselect).isVisible());
        assertTrue(activity.optionsMenu.findItem(R.id.option_delete).isVisible());
        assertTrue(activity.optionsMenu.findItem(R.id.option_rename).isVisible());
        assertEquals(List.of(0), activity.libraryHelper.selectedPositions);

        row(1).checkbox.performClick();
        assertFalse(activity.optionsMenu.findItem(R.id.option_rename).isVisible());
        assertFalse(activity.optionsMenu.findItem(R.id.option_info).isVisible());
        assertEquals(List.of(0, 1), activity.libraryHelper.selectedPositions);

        menu(R.id.option_unselect);
        assertTrue(activity.optionsMenu.findItem(R.id.option_select).isVisible());
        assertFalse(activity.optionsMenu.findItem(R.id.option_delete).isVisible());
        assertEquals(View.GONE, row(0).checkbox.getVisibility());
        assertFalse(row(0).checkbox.isChecked());
    }

    @Test
    public void deletesSelectedVideosAfterConfirm() {
        select(0);
        menu(R.id.option_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(newer.exists());
        confirm.findViewById(R.id.buttonPositive).performClick();

        // newer.mp4 is gone from disk, the adapter and the laid-out list, leaving older.mp4 at
        // position 0.
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(List.of("older.mp4"), names(activity.adapter.videos));
        assertEquals(1, layout().getAdapter().getItemCount());
        assertEquals("older.mp4", row(0).filenameView.getText().toString());

        // Deleting the last video leaves the empty-folder text in the list's place.
        row(0).checkbox.performClick();
        // Row 0 was ticked directly, without choosing option_select again.
        menu(R.id.option_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        assertFalse(older.exists());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, activity.noVideoText.getVisibility());
    }

    @Test
    public void scrolledRowsShowOnlyTheirOwnSelection() throws Exception {
        // Times 500,000 to 500,039 ms sort these forty after older.mp4, giving 42 rows, more than
        // one screen holds.
        for (int i = 0; i < 40; i++) {
            write(older.getParentFile(), "clip" + i + ".mp4", 10, 500_000L + i);
        }
        open();
        select(0);
        // Down past the end and back: each row shown is checked only if it is the selected one.
        for (int step = 0; step < 40; step++) {
            RecyclerView list = layout();
            // Twenty steps of 150 px down, 3,000 px, then twenty back; scrolling rebinds recycled
            // views to new positions, where a stale tick would show.
            list.scrollBy(0, step < 20 ? 150 : -150);
            for (int i = 0; i < list.getChildCount(); i++) {
                VideoAdapter.VideoViewHolder shown = (VideoAdapter.VideoViewHolder) list.getChildViewHolder(list.getChildAt(i));
                assertEquals(shown.getAdapterPosition() == 0, shown.checkbox.isChecked());
            }
        }
        assertTrue(row(0).checkbox.isChecked());
    }

    @Test
    public void unselectDropsTheSelectionThatDeleteActsOn() {
        select(0);
        menu(R.id.option_unselect);
        // Re-entering selection mode with nothing ticked must leave delete without a dialog,
        // proving unselect emptied the selection.
        select();
        menu(R.id.option_delete);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deletingSeveralVideosLeavesTheRemainingRows() throws Exception {
        // At 500,000 ms oldest.mp4 sorts third, so ticking 0 and 1 deletes newer and older.
        write(older.getParentFile(), "oldest.mp4", 10, 500_000L);
        open();
        select(0, 1);
        menu(R.id.option_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        assertEquals(List.of("oldest.mp4"), names(activity.adapter.videos));
        assertEquals("oldest.mp4", row(0).filenameView.getText().toString());
    }

    @Test
    public void aLaterListOfVideosIsShownAndOpened() throws Exception {
        File later = write(older.getParentFile(), "later.mp4", 10, 3_000_000L);
        // A second VideoListViewModel, built after later.mp4 (the newest, 3,000,000 ms) exists,
        // supplies the new list; setting it on the activity's own LiveData must update rows and
        // what a tap opens.
        new ViewModelProvider(activity).get(VideoListViewModel.class).getVideos()
                .setValue(new VideoListViewModel(activity.getApplication()).videoList);
        assertEquals("later.mp4", row(0).filenameView.getText().toString());
        row(0).layout.performClick();
        assertEquals(later.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("filePath"));
    }

    /** An app that takes shared videos, so that the chooser has a target. */
    private void addShareTarget() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Receiver");
        // The shadow package manager attaches filters only to activities it already knows.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    @Test
    public void sharesSelectedVideosThroughTheFileProvider() throws Exception {
        addShareTarget();

        // Ticked in order 0, 1, so the URIs come newer first, older second.
        select(0, 1);
        menu(R.id.option_share);

        // The chooser wraps ACTION_SEND_MULTIPLE; every URI must be a content URI from the app's
        // FileProvider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.galrera.motiv.video.fileprovider", uri.getAuthority());
        }
        assertTrue(uris.get(0).getPath().endsWith("/newer.mp4"));
        assertTrue(uris.get(1).getPath().endsWith("/older.mp4"));
        // The select item is back, so sharing ended selection mode.
        assertTrue(activity.optionsMenu.findItem(R.id.option_select).isVisible());

        // The removable card chosen in the settings: its folder is the one the settings offer for it.
        File card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        File onCard = new StorageHelper(activity).getMediaDirs()[0];
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE).edit()
                .putString("prefsDirectoryPath", onCard.getPath()).commit();
        shareTheOnlyVideo(onCard, "card.mp4");
    }

    /** Writes the folder's only video, opens the library on it and shares that video. */
    private void shareTheOnlyVideo(File folder, String name) throws Exception {
        // The folder holds only this file, so it is row 0; open follows the write so the new
        // activity lists it.
        write(folder, name, 10, 1_000_000L);
        open();
        addShareTarget();

        select(0);
        menu(R.id.option_share);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.galrera.motiv.video.fileprovider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("/" + name));
    }

    @Test
    public void sharesAVideoFromTheAppPrivateFolderWhenSharedStorageIsNotMounted() throws Exception {
        // Without shared storage and no folder chosen, videos go to the app-private fallback folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE).edit()
                .putBoolean("prefsDirectoryCheck", false).commit();
        // getDir returns this app-private folder, creating it if needed; listing and sharing the
        // video there shows the app fell back to it.
        shareTheOnlyVideo(activity.getDir("Motiv Video", Context.MODE_PRIVATE), "private.mp4");
    }

    @Test
    public void infoShowsNameDateSizeDurationFrameSizeAndPath() {
        String path = newer.getAbsolutePath();
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, shown as "1:02:05"; the frame at time 1 gives
        // width 1920 and height 1080.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addFrame(path, 1L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));

        select(0);
        menu(R.id.option_info);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name: newer.mp4", text(info, R.id.title));
        assertTrue(text(info, R.id.time).startsWith("Date: "));
        assertEquals("Size: 1.50 MB", text(info, R.id.filesize));
        assertEquals("Duration: 1:02:05", text(info, R.id.duration));
        assertEquals("Width: 1920", text(info, R.id.width));
        assertEquals("Height: 1080", text(info, R.id.height));
        assertEquals("Path: " + path, text(info, R.id.path));
    }

    @Test
    public void infoOnAVideoWithoutADurationShowsZero() {
        // Only a frame, no duration key, so duration shows as zero.
        ShadowMediaMetadataRetriever.addFrame(older.getAbsolutePath(), 1L, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        select(1);
        menu(R.id.option_info);
        assertEquals("Duration: 0:00:00", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.duration));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void renamesAVideoThatStaysInTheList() {
        // The dialog starts with the current name; afterwards the file is moved on disk and its
        // entry keeps position 1 with the new path.
        select(1);
        menu(R.id.option_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = rename.findViewById(R.id.file_name);
        assertEquals("older.mp4", name.getText().toString());
        name.setText("holiday.mp4");
        rename.findViewById(R.id.buttonPositive).performClick();

        assertFalse(older.exists());
        File renamed = new File(older.getParentFile(), "holiday.mp4");
        assertTrue(renamed.exists());
        assertEquals(List.of("newer.mp4", "holiday.mp4"), names(activity.adapter.videos));
        assertEquals(renamed.getPath(), activity.adapter.videos.get(1).path);
        assertEquals("holiday.mp4", row(1).filenameView.getText().toString());
    }

    /**
     * After a refused name the latest dialog is the message shown in place of a rename, so its
     * textMessage is returned.
     */
    private String renameTo(String newName) {
        menu(R.id.option_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.file_name)).setText(newName);
        rename.findViewById(R.id.buttonPositive).performClick();
        return text(ShadowDialog.getLatestDialog(), R.id.textMessage);
    }

    @Test
    public void anInvalidOrTakenNameIsRefusedWithAMessage() {
        select(1);
        // A leading dot is invalid; row 1 stays selected, so the next call targets the same video.
        assertEquals(activity.getString(R.string.txt_filename_invalid_title), renameTo(".older.mp4"));
        // Names are compared without case.
        assertEquals(activity.getString(R.string.txt_filename_duplicate_message), renameTo("NEWER.mp4"));

        assertTrue(older.exists());
        assertTrue(newer.exists());
        assertEquals(List.of("newer.mp4", "older.mp4"), names(activity.adapter.videos));
    }
}
