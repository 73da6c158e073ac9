/*
 * Shows the videos held by a VideoListViewModel in a RecyclerView and runs file actions on the
 * ones the user selects. The LiveData observer hands each new list to the adapter, to videoList
 * and to FileManager, which keeps its own list and the selected positions. Adapter selection
 * callbacks copy positions into FileManager and switch menu items. Menu actions read FileManager's
 * state to delete, share, show details or rename, and onVideosChanged, onError and onDismiss
 * update the screen afterwards. Most selection handlers need optionsMenu, which is set only in
 * onPrepareOptionsMenu, and the night mode is reapplied from preferences on every resume.
 */
package com.galrera.motiv.video.videolibrary.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.update.DialogType;
import app.dialog.FileDialogs;
import app.files.CancelClickListener;
import app.files.CancelDialogListener;
import app.files.FileManager;
import app.files.RenameClickListener;
import app.files.adapter.VideoAdapter;
import app.files.model.VideoFile;
import app.files.viewmodel.VideoListViewModel;

import com.google.android.material.snackbar.Snackbar;
import com.galrera.motiv.video.R;
import com.galrera.motiv.video.player.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoLibraryActivity extends AppCompatActivity implements VideoAdapter.SelectionListener, FileManager.FileManagerCallback {
    // Night modes for the light, dark and system theme settings
    public static final int[] THEME_MODES = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
    /**
     * Null until the first list reaches the observer; onVideosChanged uses it without a check when
     * its list is non-empty, so it relies on that first emission having happened.
     */
    public VideoAdapter adapter;
    public Context context;
    /**
     * Created in onCreate before the observer is registered; holds its own video list and the
     * selected positions that the menu actions read.
     */
    public FileManager libraryHelper;
    /**
     * Null until onPrepareOptionsMenu runs, yet resetSelection, onSingleSelected,
     * onMultipleSelected and the select action use it without a check.
     */
    public Menu optionsMenu;
    public RecyclerView recyclerView;
    public TextView noVideoText;
    public Toolbar toolbar;
    /**
     * Latest list from the observer or onVideosChanged; onItemClick indexes it with adapter
     * positions, so it must stay the list the adapter shows.
     */
    public List<VideoFile> videoList;
    public Observer<List<VideoFile>> videosObserver;

    public VideoLibraryActivity() {
        super();
        // Adapter and layout manager are created only on the first emission. Later emissions
        // pass the new list to the adapter, videoList and FileManager.
        this.videosObserver = new Observer<List<VideoFile>>() {
            @Override
            public void onChanged(List<VideoFile> list) {
                VideoLibraryActivity.this.videoList = list;
                // A null adapter is the only sign that the first emission has not been handled
                // yet.
                if(VideoLibraryActivity.this.adapter == null) {
                    VideoLibraryActivity.this.adapter = new VideoAdapter(VideoLibraryActivity.this, list);
                    VideoLibraryActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(VideoLibraryActivity.this.context));
                    // With no item animator, the notifyItemRemoved and notifyItemChanged calls in
                    // onVideosChanged update rows at once instead of animating them.
                    VideoLibraryActivity.this.recyclerView.setItemAnimator(null);
                    VideoLibraryActivity.this.recyclerView.setAdapter(VideoLibraryActivity.this.adapter);
                }
                else {
                    // The adapter takes the new list by reference and redraws every row, since no
                    // per-item difference is worked out here.
                    VideoLibraryActivity.this.adapter.videos = list;
                    VideoLibraryActivity.this.adapter.notifyDataSetChanged();
                }

                // Keeps FileManager's list equal to the shown one, because the share, info and
                // rename actions index FileManager's list with adapter positions.
                if(VideoLibraryActivity.this.libraryHelper != null) {
                    VideoLibraryActivity.this.libraryHelper.setVideos(VideoLibraryActivity.this.videoList);
                }
            }
        };
    }

    @Override
    public void onDismiss() {
        // The share action calls fileManager.callback.onDismiss() after sharing, and this resets
        // both the menu and the selection.
        this.resetSelection();
    }

    /**
     * Requires optionsMenu, which is only set once onPrepareOptionsMenu has run. Clears the
     * adapter's selection and FileManager's selectedPositions.
     */
    private void resetSelection() {
        this.optionsMenu.findItem(R.id.option_select).setVisible(true);
        this.optionsMenu.findItem(R.id.option_unselect).setVisible(false);
        this.optionsMenu.setGroupVisible(R.id.group_file_options, false);
        // Both copies of the selection are cleared: FileManager's always, the adapter's only once
        // it exists.
        this.libraryHelper.selectedPositions.clear();
        if(this.adapter != null) {
            this.adapter.selectionMode = false;
            this.adapter.selectedPositions.clear();
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the given message in a snackbar
     *
     * @param errorMessage Error message
     */
    @Override
    public void onError(String errorMessage) {
        // android.R.id.content is the root of the activity's content, so the snackbar appears over
        // the list.
        Snackbar.make(this.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Gets called on item click
     *
     * @param position Item position
     */
    @Override
    public void onItemClick(int position) {
        // The clicked position indexes videoList, which the observer keeps equal to the adapter's
        // list, and the player opens that video's path.
        VideoPlayerActivity.launch(this.context, this.videoList.get(position).path);
    }

    /**
     * Gets called on multiple selection
     *
     * @param selectedPositions Selected positions
     */
    @Override
    public void onMultipleSelected(List<Integer> selectedPositions) {
        this.libraryHelper.setSelectedPositions(selectedPositions);
        // Rename and details act only on the first selected position, so they are hidden once more
        // than one item is selected.
        this.optionsMenu.findItem(R.id.option_rename).setVisible(false);
        this.optionsMenu.findItem(R.id.option_info).setVisible(false);
    }

    /**
     * Gets called when the selection is cleared
     *
     */
    @Override
    public void onSelectionCleared() {
        // Only FileManager's copy is cleared; the menu items and the adapter's own selection stay
        // as they are.
        this.libraryHelper.selectedPositions.clear();
    }

    /**
     * Gets called on select action of an item
     *
     * @param selectedPositions Selected positions
     */
    @Override
    public void onSingleSelected(List<Integer> selectedPositions) {
        this.libraryHelper.setSelectedPositions(selectedPositions);
        this.optionsMenu.findItem(R.id.option_rename).setVisible(true);
        this.optionsMenu.findItem(R.id.option_info).setVisible(true);
    }

    /**
     * Gets called on option item selection action
     *
     * @param item Item that is selected
     * @return True if action is handled else false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Short alias; every file action below reads its state from FileManager, not from the
        // adapter.
        FileManager fileManager = this.libraryHelper;
        switch(item.getItemId()) {
            case android.R.id.home: {
                // The up arrow enabled in onCreate arrives as android.R.id.home and closes this
                // screen.
                this.finish();
                return true;
            }
            case R.id.option_select: {
                // Swaps select for unselect, shows the file action group, and starts selection
                // from an empty set, redrawing all rows.
                this.optionsMenu.findItem(R.id.option_unselect).setVisible(true);
                this.optionsMenu.findItem(R.id.option_select).setVisible(false);
                this.optionsMenu.setGroupVisible(R.id.group_file_options, true);
                if(this.adapter != null) {
                    this.adapter.selectionMode = true;
                    this.adapter.selectedPositions.clear();
                    this.adapter.notifyDataSetChanged();
                }

                return true;
            }
            case R.id.option_delete: {
                // Only asks for confirmation: the dialog gets FileManager's listener and the
                // DELETE action, and no file is removed here. The text array goes title, body, OK
                // label, cancel label.
                if(fileManager.selectedPositions.size() > 0) {
                    Resources resources = fileManager.activity.getResources();
                    String[] dialogText = {resources.getString(R.string.txt_delete_video_prompt_title), resources.getString(R.string.txt_delete_video_prompt_body), resources.getString(R.string.txt_ok_button), resources.getString(R.string.txt_cancel_button)};
                    FileDialogs.instance.showMessageDialog(fileManager.activity, dialogText, fileManager.listener, FileDialogs.DialogAction.DELETE);
                }

                return true;
            }
            case R.id.option_share: {
                if(fileManager.selectedPositions.size() > 0) {
                    List<String> paths = new ArrayList<>();
                    int size = fileManager.selectedPositions.size();
                    List<VideoFile> videos = fileManager.videos;
                    // Each selected position maps to the path at that index of FileManager's list,
                    // in selection order; for positions [3, 0] the paths of videos 3 and 0 are
                    // shared in that order.
                    if(videos != null && videos.size() > 0 && size > 0) {
                        for(int i = 0; i < size; i++) {
                            paths.add(fileManager.videos.get(fileManager.selectedPositions.get(i)).path);
                        }
                    }

                    if(paths.size() > 0) {
                        fileManager.fileStorage.shareFiles(paths);
                        // The selection is cleared and onDismiss called only when FileManager has
                        // a callback; without one the selection stays after sharing.
                        if(fileManager.callback != null) {
                            fileManager.selectedPositions.clear();
                            fileManager.callback.onDismiss();
                        }
                    }
                }

                return true;
            }
            case R.id.option_info: {
                if(fileManager.selectedPositions.size() > 0) {
                    // Details are shown for the first selected position only.
                    VideoFile video = fileManager.videos.get(fileManager.selectedPositions.get(0));
                    // The result is read as width at index 0 and height at index 1.
                    int[] dimensions = fileManager.fileStorage.getFrameSize(video.path);
                    if(!TextUtils.isEmpty(video.path)) {
                        File file = new File(video.path);
                        long length = file.length();
                        String sizeText;
                        // Sizes use 1024-based units: 1.0737418E9 is 1024 cubed and 1.048576E6 is
                        // 1024 squared. A 5,242,880-byte file passes the MB test and shows as 5.00
                        // MB.
                        if(length <= 0L) {
                            sizeText = "0";
                        }
                        else {
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                            float size = length;
                            if(size > 1.0737418E9F) {
                                sizeText = decimalFormat.format(size / 1.0737418E9F) + " GB";
                            }
                            else if(size > 1.048576E6F) {
                                sizeText = decimalFormat.format(size / 1.048576E6F) + " MB";
                            }
                            else if(size > 1024.0F) {
                                sizeText = decimalFormat.format(size / 1024.0F) + " KB";
                            }
                            else {
                                sizeText = "";
                            }
                        }

                        // The pattern gives month name, day, year and a 12-hour time with the
                        // AM/PM marker, in the device's default locale.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.getDefault());
                        String name = file.getName();
                        // File.lastModified returns milliseconds since the epoch, or 0 when the
                        // time cannot be read.
                        String modifiedTime = dateFormat.format(file.lastModified());
                        String path = video.path;
                        AlertDialog.Builder builder = new AlertDialog.Builder(fileManager.activity);
                        // Inflated with no parent because setView hands the view to the dialog,
                        // which supplies its own container.
                        View view = ((LayoutInflater) fileManager.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_info, null);
                        builder.setView(view);
                        Resources resources = fileManager.activity.getResources();
                        ((TextView) view.findViewById(R.id.title)).setText(String.format(resources.getString(R.string.txt_title), name));
                        ((TextView) view.findViewById(R.id.time)).setText(String.format(resources.getString(R.string.txt_creation), modifiedTime));
                        ((TextView) view.findViewById(R.id.width)).setText(String.format(resources.getString(R.string.txt_width), dimensions[0]));
                        ((TextView) view.findViewById(R.id.height)).setText(String.format(resources.getString(R.string.txt_height), dimensions[1]));
                        // Hours, then the minutes and seconds left over: 3,725,000 ms passes 1, 2
                        // and 5.
                        String durationFormat = fileManager.activity.getResources().getString(R.string.txt_duration);
                        // Reads the duration from the file's metadata; the retriever is released
                        // in finally whether or not parsing succeeds.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        long duration = 0L;
                        try {
                            retriever.setDataSource(path);
                            // The duration is a millisecond count returned as a string.
                            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (NumberFormatException e) {
                            // A missing or unreadable duration shows as zero.
                        } finally {
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                // Nothing is left to free when the release fails.
                            }
                        }
                        ((TextView) view.findViewById(R.id.duration)).setText(String.format(durationFormat, TimeUnit.MILLISECONDS.toHours(duration), TimeUnit.MILLISECONDS.toMinutes(duration) % 60, TimeUnit.MILLISECONDS.toSeconds(duration) % 60));
                        ((TextView) view.findViewById(R.id.filesize)).setText(String.format(resources.getString(R.string.txt_size), sizeText));
                        ((TextView) view.findViewById(R.id.path)).setText(String.format(resources.getString(R.string.txt_path), path));
                        builder.setTitle(resources.getString(R.string.dialog_title_details));
                        // Closing goes through CancelDialogListener with FileManager rather than a
                        // plain dismiss.
                        builder.setNegativeButton(resources.getString(R.string.dilaog_close_button_text), new CancelDialogListener(fileManager));
                        builder.create().show();
                    }
                }

                return true;
            }
            case R.id.option_rename: {
                if(fileManager.selectedPositions.size() > 0) {
                    // Renames the first selected video, with its current name filled in for
                    // editing.
                    VideoFile video = fileManager.videos.get(fileManager.selectedPositions.get(0));
                    AlertDialog.Builder builder = new AlertDialog.Builder(fileManager.activity);
                    View view = ((LayoutInflater) fileManager.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_file_rename, null);
                    builder.setView(view);
                    Resources resources = fileManager.activity.getResources();
                    EditText fileName = view.findViewById(R.id.file_name);
                    TextView title = view.findViewById(R.id.textTitle);
                    Button positiveButton = view.findViewById(R.id.buttonPositive);
                    Button negativeButton = view.findViewById(R.id.buttonNegative);
                    fileName.setText(video.getName());
                    title.setText(resources.getString(R.string.txt_rename_action));
                    positiveButton.setText(resources.getString(R.string.txt_ok_button));
                    negativeButton.setText(resources.getString(R.string.txt_cancel_button));
                    // The dialog is created before the button listeners because both listeners
                    // take it as an argument.
                    AlertDialog dialog = builder.create();
                    positiveButton.setOnClickListener(new RenameClickListener(fileManager, fileName, video, dialog));
                    negativeButton.setOnClickListener(new CancelClickListener(fileManager, dialog));
                    dialog.show();
                }

                return true;
            }
            case R.id.option_unselect: {
                // Leaves selection mode the same way a dismiss does.
                this.resetSelection();
                return true;
            }
            default: {
                // Other items fall through to the framework's default handling.
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Process data for creating the options menu
     *
     * @param menu Menu to be processed
     * @return Always true so that the menu is shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the given menu from the resource; optionsMenu is captured later, in
        // onPrepareOptionsMenu.
        this.getMenuInflater().inflate(R.menu.file_menu_options, menu);
        return true;
    }

    /**
     * Called on creation of the activity
     *
     * @param savedInstanceState Saved state if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_library);
        // Kept in a field for the observer and for launching the player.
        this.context = this;
        this.libraryHelper = new FileManager(this, this);
        this.recyclerView = this.findViewById(R.id.recycler_view);
        this.toolbar = this.findViewById(R.id.toolbar);
        this.noVideoText = this.findViewById(R.id.no_video_text);
        this.toolbar.setTitle(this.context.getString(R.string.title_video_library));
        this.setSupportActionBar(this.toolbar);
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.getWindow().setStatusBarColor(ContextCompat.getColor(this.context, R.color.color_status_bar_bg));
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_tool_bar_bg));
        // The null check covers a toolbar that has no navigation icon to tint.
        Drawable navigationIcon = this.toolbar.getNavigationIcon();
        if(navigationIcon != null) {
            navigationIcon.setTint(ContextCompat.getColor(this.context, R.color.color_app_branded));
        }

        // Observing comes last because the observer needs recyclerView, context and libraryHelper.
        // LiveData delivers the current list once the activity is at least started, and a
        // ViewModelProvider scoped to this activity keeps the same view model across configuration
        // changes.
        new ViewModelProvider(this).get(VideoListViewModel.class).getVideos().observe(this, this.videosObserver);
    }

    /**
     * Gets called when video list changes
     *
     * @param videoList Video list
     * @param dialogType Dialog type from which this is called
     */
    @Override
    public void onVideosChanged(List<VideoFile> videoList, DialogType dialogType) {
        // Non-empty lists update the adapter row by row, using the adapter's selected positions,
        // not FileManager's.
        this.videoList = videoList;
        if(videoList != null && videoList.size() > 0) {
            this.adapter.videos = videoList;
            // Highest position first, so that no removal notified before shifts the next one.
            Collections.sort(this.adapter.selectedPositions, Collections.reverseOrder());
            for(Integer item: this.adapter.selectedPositions) {
                int position = item;
                if(dialogType == DialogType.DELETE) {
                    this.adapter.notifyItemRemoved(position);
                    // Rows from the removed position to the end are rebound: with positions [1, 4]
                    // and four videos left, 4 is removed with a range of 0 rows, then 1 with rows
                    // 1 to 3.
                    this.adapter.notifyItemRangeChanged(position, this.adapter.videos.size() - position);
                }
                else if(dialogType == DialogType.RENAME) {
                    this.adapter.notifyItemChanged(position);
                }
            }

            // Cleared only after the loop that reads it; this method leaves FileManager's copy
            // alone.
            this.adapter.selectedPositions.clear();
        }
        else {
            // A null or empty list leaves selection mode, which needs optionsMenu to be set.
            this.resetSelection();
            // Nothing in this class shows the list again once it is hidden.
            this.recyclerView.setVisibility(View.GONE);
            this.noVideoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Index 2 follows the system. The light setting wins when set; otherwise index 1,
        // MODE_NIGHT_YES, is chosen whenever the system setting is off, including when neither
        // preference was ever saved.
        int themeIndex = 2;
        if(preferences.getBoolean("prefsCheckboxLightTheme", false)) {
            themeIndex = 0;
        }
        else if(!preferences.getBoolean("prefsCheckboxSystemTheme", false)) {
            themeIndex = 1;
        }

        // setDefaultNightMode applies app-wide, and running it on every resume picks up a setting
        // changed on another screen.
        AppCompatDelegate.setDefaultNightMode(VideoLibraryActivity.THEME_MODES[themeIndex]);
    }

    /**
     * Keeps the first menu passed in for later visibility changes
     *
     * @param menu Menu
     * @return Always true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the first menu is kept; later calls leave optionsMenu pointing at it.
        if(this.optionsMenu == null) {
            this.optionsMenu = menu;
        }

        return true;
    }
}
