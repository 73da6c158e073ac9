/*
 * Holds the video list and the selected row positions, and deletes or renames those files on disk.
 * Callers first give it the list with setVideos and the selection with setSelectedPositions.
 * Rename reads the first selected position, and the delete action arrives through the dialog
 * listener. After a change succeeds, the selection is cleared and the callback gets the updated
 * list with the kind of change. A failed rename reports an error message instead.
 */
package app.files;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import app.dialog.FileDialogs;
import app.about.update.DialogType;
import app.files.model.VideoFile;
import app.media.share.ShareHelper;

import com.galrera.motiv.video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManager {

    public final Activity activity;
    public final ShareHelper fileStorage;
    public List<VideoFile> videos;
    /**
     * Indices into videos; rename uses only the first entry, delete uses all of them.
     */
    public final List<Integer> selectedPositions = new ArrayList<>();
    public final FileManagerCallback callback;
    public final FileDialogs.DialogListener listener = new FileDialogs.DialogListener() {
        @Override
        public void onNegativeClick(View view) {
        }

        @Override
        public void onActionClick(View view, FileDialogs.DialogAction dialogType) {
            // Only DELETE acts; other actions, such as the NO_OP used by message dialogs, are
            // ignored.
            if (dialogType == FileDialogs.DialogAction.DELETE) {
                int size = selectedPositions.size();
                int count = videos.size();
                // Selected positions index into a snapshot taken before any removal.
                List<VideoFile> copyList = new ArrayList<>(videos);
                // Returns before anything is deleted when the list or the selection is empty.
                if (count <= 0 || size <= 0) return;
                for (int i = 0; i < size; i++) {
                    VideoFile item = copyList.get(selectedPositions.get(i));
                    // An item stays in the list when its file could not be deleted.
                    if (fileStorage.deleteFile(item.path)) {
                        videos.remove(item);
                    }
                }
                // The callback fires only if at least one file was removed; if 3 are selected and
                // all deletions fail, the sizes stay equal and the selection is kept.
                if (videos.size() != copyList.size() && callback != null) {
                    selectedPositions.clear();
                    callback.onVideosChanged(videos, DialogType.DELETE);
                }
            }
        }
    };

    public FileManager(Activity activity, FileManagerCallback callback) {
        this.activity = activity;
        this.fileStorage = new ShareHelper(activity);
        this.callback = callback;
    }

    public void setVideos(List<VideoFile> videos) {
        // A null or empty list is ignored, so the previous list stays in place.
        if (videos != null && videos.size() > 0) {
            this.videos = videos;
        }
    }

    /**
     * For example "clip.mp4" passes, while an empty name, ".clip" and "/clip" fail.
     */
    public final boolean isValidName(String fileName) {
        return !TextUtils.isEmpty(fileName) &&
                !fileName.startsWith(".") &&
                !fileName.startsWith("/");
    }

    public final void rename(VideoFile item, String newName) {
        if (TextUtils.isEmpty(item.path)) return;
        File file = new File(item.path);
        File parentDirectory = file.getParentFile();
        File[] files = new File[0];
        if (parentDirectory != null) {
            files = parentDirectory.listFiles();
        }
        // The duplicate check ignores case: renaming to "Clip.MP4" is refused when "clip.mp4" is
        // in the same folder.
        if (files != null) {
            for (File sibling : files) {
                if (sibling.getName().equalsIgnoreCase(newName)) {
                    FileDialogs.instance.showMessageDialog(activity, new String[]{activity.getResources().getString(R.string.txt_cannot_rename_file_title), activity.getResources().getString(R.string.txt_filename_duplicate_message), activity.getResources().getString(R.string.txt_ok_button)}, listener, FileDialogs.DialogAction.NO_OP);
                    return;
                }
            }
        }
        // The new file stays in the same directory as the old one.
        File newFile = new File(parentDirectory + "/" + newName);
        boolean result = file.renameTo(newFile);
        if (result) {
            VideoFile updatedFile = new VideoFile();
            updatedFile.name = newName;
            updatedFile.path = newFile.getPath();
            // Needs at least one selected position; the item at the first selected position is
            // replaced where it stands, so list order is kept.
            videos.remove(selectedPositions.get(0).intValue());
            videos.add(selectedPositions.get(0).intValue(), updatedFile);
            if (callback != null) {
                selectedPositions.clear();
                callback.onVideosChanged(videos, DialogType.RENAME);
            }
        } else {
            if (callback != null) {
                selectedPositions.clear();
                callback.onError(activity.getResources().getString(R.string.txt_cannot_rename_file_title));
            }
        }
    }

    public void setSelectedPositions(List<Integer> positions) {
        if (positions != null) {
            selectedPositions.clear();
            selectedPositions.addAll(positions);
        }
    }

    public interface FileManagerCallback {
        void onDismiss();
        void onError(String message);
        void onVideosChanged(List<VideoFile> list, DialogType action);
    }
}
