/*
 * Scans the app's storage directory once, when the view model is created, and publishes the MP4
 * videos found there as a LiveData list. Each file becomes a VideoFile with its name and absolute
 * path, in the order set by LastModifiedComparator. Later changes on disk are not picked up by
 * this instance.
 */
package app.files.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.audio.preset.LastModifiedComparator;
import app.files.model.VideoFile;
import storage.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListViewModel extends AndroidViewModel {

    public MutableLiveData<List<VideoFile>> videosLiveData;
    public List<VideoFile> videoList;

    public VideoListViewModel(Application application) {
        super(application);
        StorageHelper fileStorage = new StorageHelper(application);
        this.videosLiveData = new MutableLiveData<>();
        List<File> filteredList = null;
        String directoryPath = fileStorage.getDirectoryPath();
        File directory = new File(directoryPath);
        File[] videos = directory.listFiles();
        if (videos != null && videos.length != 0) {
            List<File> videoFiles = new ArrayList<>();
            for (File file : videos) {
                // Keeps non-empty, visible regular files whose path ends in lowercase ".mp4", so
                // "clip.MP4" is skipped.
                boolean isVideoFile = file.isFile() &&
                        file.getAbsolutePath().endsWith(".mp4") &&
                        file.length() > 0 &&
                        !file.isHidden();
                if (isVideoFile) {
                    videoFiles.add(file);
                }
            }
            Collections.sort(videoFiles, LastModifiedComparator.INSTANCE);
            filteredList = videoFiles;
        }
        // With no directory entries the LiveData gets no value at all; with entries but no match
        // it gets an empty list.
        if (filteredList != null) {
            videoList = new ArrayList<>();
            for (File file : filteredList) {
                VideoFile videoFile = new VideoFile();
                videoFile.name = file.getName();
                videoFile.path = file.getAbsolutePath();
                videoList.add(videoFile);
            }
            // setValue must run on the main thread, so this view model has to be created there.
            this.videosLiveData.setValue(videoList);
        }
    }

    public MutableLiveData<List<VideoFile>> getVideos() {
        return this.videosLiveData;
    }
}
