package app.media.share;

import android.os.FileObserver;

import app.media.contract.ObserverContract;
import app.media.contract.VideoPlayerPresenter;

/**
 * Class handle observer for file system we observer file if change to video playing
 */

public final class VideoFileObserver extends FileObserver implements ObserverContract {

    public final String directory;
    public final String path;
    public ObserverListener listener;

    /**
     * Creates a FileObserver to dir.
     *
     * @param cameraDirectory directory path
     * @param pathToVideo     mPath of video file playing currently
     */
    public VideoFileObserver(String cameraDirectory, String pathToVideo) {
        super(cameraDirectory);
        this.directory = cameraDirectory;
        this.path = pathToVideo;
    }

    @Override
    public void onEvent(int event, String filename) {
        // FileObserver gives names relative to the watched directory, so the full path is rebuilt
        // with "/". path must be in exactly this form to match.
        final String fullPath = directory + "/" + filename;
        if (path.equals(fullPath)) {
            // Only a delete or move-out of the playing file closes the player. listener must hold a
            // VideoPlayerPresenter by then.
            if (FileObserver.DELETE == event || FileObserver.MOVED_FROM == event) {
                ((VideoPlayerPresenter) listener).currentState.onBackClicked();
            }
        }
    }
}
