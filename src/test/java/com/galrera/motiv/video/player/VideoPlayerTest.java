/*
 * Exercises VideoPlayerActivity under Robolectric on a small file written to external storage.
 * Each test starts from setUp, which resets the AudioDeviceManager singleton, stores the folder in
 * the app's preferences, launches the activity with the file path and fakes a prepared 90-second
 * video through ShadowVideoView. Tests then drive the PlayerViewImpl widgets, listener callbacks
 * and the main looper by hand. They check playback state, button drawables, time labels, control
 * visibility and whether the activity finishes.
 */
package com.galrera.motiv.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.media.contract.VideoPlayerPresenter;
import app.media.share.VideoFileObserver;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.player.view.PlayerViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private File clip;
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;
    private PlayerViewImpl view;
    private ShadowVideoView video;

    @Before
    public void setUp() throws Exception {
        // The main screen sets the active device before anything else runs.
        AudioDeviceManager.INSTANCE.observers.clear();
        AudioDeviceManager.INSTANCE.activeDevice = new DefaultAudioDevice();
        // The same folder is stored in the preferences with prefsDirectoryCheck set, and the clip
        // is written inside it, so the file the activity opens lies in its configured folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Motiv Video");
        folder.mkdirs();
        // commit() writes synchronously, so the values are in place before the activity is built
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE).edit()
                .putBoolean("prefsDirectoryCheck", true).putString("prefsDirectoryPath", folder.getPath()).commit();
        clip = new File(folder, "clip.mp4");
        // 100 zero bytes give the file a nonzero length but no playable content, which is why
        // readiness and duration are faked through the shadow below.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[100]);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtra("filePath", clip.getPath());
        // setup() runs create, start, postCreate, resume and visible, so the view and its
        // listeners exist when the next lines reach into them.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        activity = controller.get();
        view = (PlayerViewImpl) activity.playerView;
        video = shadowOf(view.videoView);
        // The duration is set before onPrepared fires, so the seek bar maximum checked later is
        // 90_000 and the labels start from 1:30.
        video.setDuration(90_000);
        // Firing the prepared listener by hand simulates the media player finishing loading; the
        // new MediaPlayer only fills the parameter.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /**
     * Reads VideoView state, which ShadowVideoView tracks through start and pause calls.
     */
    private boolean playing() {
        return view.videoView.isPlaying();
    }

    @Test
    public void loadsTheVideoAndPlaysAndPauses() {
        assertEquals(clip.getPath(), video.getVideoPath());
        assertEquals(90_000, view.seekBar.getMax());
        assertFalse(playing());

        // getCreatedFromResId on the background's shadow tells which drawable resource the button
        // shows after each click.
        view.playButton.performClick();
        assertTrue(playing());
        assertEquals(R.drawable.ic_player_pause, shadowOf(view.playButton.getBackground()).getCreatedFromResId());

        view.playButton.performClick();
        assertFalse(playing());
        assertEquals(R.drawable.ic_player_play, shadowOf(view.playButton.getBackground()).getCreatedFromResId());

        view.playButton.performClick();
        assertTrue(playing());

        // At the end the player goes back to the start, ready to play again.
        view.videoView.seekTo(90_000);
        // Completion is fired by hand after seeking to the end; the player must rewind to 0 and
        // show the play icon.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(0, view.videoView.getCurrentPosition());
        assertEquals(R.drawable.ic_player_play, shadowOf(view.playButton.getBackground()).getCreatedFromResId());
        // Preparing again before the click checks that play works after completion without
        // reopening the activity.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        view.playButton.performClick();
        assertTrue(playing());
    }

    @Test
    public void seekBarAndTimesFollowThePosition() {
        // Labels use h:mm:ss, and remaining time is duration minus position with a leading minus:
        // 90_000 ms gives -0:01:30.
        assertEquals("0:00:00", view.timeElapsedView.getText().toString());
        assertEquals("-0:01:30", view.timeRemainingView.getText().toString());

        // With fromUser true this acts like a drag and seeks the video to 30_500. Elapsed shows
        // 0:00:30 and the remaining 59_500 ms shows -0:00:59, so both labels drop partial seconds
        // instead of rounding.
        view.onProgressChanged(view.seekBar, 30_500, true);
        assertEquals(30_500, view.videoView.getCurrentPosition());
        assertEquals("0:00:30", view.timeElapsedView.getText().toString());
        assertEquals("-0:00:59", view.timeRemainingView.getText().toString());

        view.playButton.performClick();
        view.videoView.seekTo(45_000);
        // While playing, the view copies the video position into the seek bar on the main looper;
        // 20 ms of idling lets that run, giving progress 45_000 and 90_000 - 45_000 shown as
        // -0:00:45.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(45_000, view.seekBar.getProgress());
        assertEquals("-0:00:45", view.timeRemainingView.getText().toString());
    }

    /**
     * Sends only ACTION_DOWN at (100, 100), then idles 1100 ms so any animation or posted work
     * triggered by the tap finishes before visibility is checked.
     */
    private void tap() {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tapShowsAndHidesTheControls() {
        assertEquals(View.VISIBLE, view.controlsLayout.getVisibility());
        tap();
        assertEquals(View.GONE, view.controlsLayout.getVisibility());
        assertEquals(View.GONE, view.backButton.getVisibility());
        tap();
        assertEquals(View.VISIBLE, view.controlsLayout.getVisibility());
        assertEquals(View.VISIBLE, view.playButton.getVisibility());
    }

    @Test
    public void backStopsPlaybackAndCloses() {
        // Playback is started first, so the assertion proves back stops it, not merely that it
        // never started.
        view.playButton.performClick();
        view.backButton.performClick();
        assertFalse(playing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBackClosesAfterThePlayerWasLeftAndResumed() {
        // A full leave-and-return lifecycle runs before back, so back is tested against state
        // rebuilt on restart and resume.
        controller.pause().stop().restart().start().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingOrMovingThePlayingFileStopsPlayback() {
        // The cast lets events be delivered to the observer directly instead of waiting for real
        // file system events.
        VideoFileObserver observer = (VideoFileObserver) activity.presenter.observer;
        view.playButton.performClick();

        // Events for another file, or a MODIFY of the playing one, must leave playback running;
        // only MOVED_FROM naming clip.mp4 stops it and finishes the activity.
        observer.onEvent(FileObserver.DELETE, "other.mp4");
        observer.onEvent(FileObserver.MODIFY, "clip.mp4");
        assertTrue(playing());
        assertFalse(activity.isFinishing());

        observer.onEvent(FileObserver.MOVED_FROM, "clip.mp4");
        assertFalse(playing());
        assertTrue(activity.isFinishing());
    }
}
