/*
 * Hosts full-screen playback of a single video whose path arrives as the "filePath" intent extra
 * that launch puts there. onCreate builds the presenter from share, storage, sensor, file-observer
 * and state-listener helpers, then points each helper's listener back at the presenter before the
 * current state starts buffering. Pause, resume, configuration changes and destroy are all
 * forwarded to presenter.currentState, so the presenter must exist from onCreate on. Key events
 * reach the VolumeController only when the shared AudioDeviceManager's active device reports
 * volume control, and volume changes coming from the presenter are applied as that device engine's
 * monitor mix.
 */
package com.galrera.motiv.video.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.dsp.AudioDeviceController;
import app.usb.audio.AudioDeviceManager;
import app.media.share.PlayerStateListener;
import app.media.share.ShareHelper;
import app.media.share.VideoFileObserver;
import app.media.contract.PlayerCallbackContract;
import app.media.contract.VideoPlayerPresenter;
import app.media.view.VideoPlayerView;
import storage.StorageHelper;
import app.video.core.feature.session.receiver.SensorReceiver;
import app.volume.VolumeController;

import com.galrera.motiv.video.R;

public class VideoPlayerActivity extends AppCompatActivity implements PlayerCallbackContract.CompletionListener, VolumeController.ViewHost {
    /**
     * Stays null when the intent carries no extras, and is then passed on unchanged to the file
     * observer and the presenter.
     */
    public String filePath;

    public VideoPlayerView playerView;
    public VideoPlayerPresenter presenter;

    public VolumeController keyHandler;

    @Override
    public void onBackPressed() {
        // The presenter hears about the back press before the default handling closes the
        // activity.
        presenter.onBackClicked();

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The view is reached through the current state's presenter; any orientation other than
        // landscape gets the portrait control margins.
        presenter.currentState.presenter.view.setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        if (getIntent().getExtras() != null) {
            filePath = getIntent().getExtras().getString("filePath");
        }

        playerView = (VideoPlayerView) findViewById(R.id.playerView);
        playerView.initView();

        ShareHelper shareHelper = new ShareHelper(this);
        StorageHelper storageHelper = new StorageHelper(this);
        SensorReceiver sensor = new SensorReceiver(this);
        // Built from the storage directory path together with the path of the file being played.
        VideoFileObserver videoObserver = new VideoFileObserver(storageHelper.getDirectoryPath(), filePath);
        PlayerStateListener stateListener = new PlayerStateListener(AudioDeviceManager.INSTANCE);

        presenter = new VideoPlayerPresenter(AudioDeviceManager.INSTANCE, shareHelper, storageHelper, videoObserver, stateListener, sensor);

        // The view, observer, state listener, sensor, volume listener and path are all wired before
        // currentState.onBuffer() runs, so the state starts with a fully connected presenter.
        presenter.view = playerView;
        presenter.view.setListener(presenter);
        presenter.completionListener = this;

        videoObserver.listener = presenter;
        stateListener.listener = presenter;
        sensor.listener = presenter;

        presenter.volumeListener = volumeListener;

        presenter.path = filePath;

        presenter.currentState.onBuffer();

        // Created last, with this activity as both context and ViewHost, so its volume view is
        // placed into the player through inflateView.
        keyHandler = new VolumeController(this, this);
    }

    @Override
    public void onDestroy() {
        // Tears down the active state: storage updates, device listener and file watching
        VideoPlayerPresenter.PlayerState state = presenter.currentState;
        ((StorageHelper) state.presenter.playerControl).unregisterBatteryReceiver();
        state.presenter.deviceManager.observers.remove(state);
        ((VideoFileObserver) state.presenter.observer).stopWatching();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without device volume control, or when the handler declines the key, the default
        // handling runs, which covers system volume keys.
        if (AudioDeviceManager.INSTANCE.activeDevice.hasVolumeControl()) {
            if (keyHandler.handleVolumeKey(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AudioDeviceManager.INSTANCE.activeDevice.hasVolumeControl()) {
            // Key release goes to handleDeviceKey, while key press goes to handleVolumeKey.
            if (keyHandler.handleDeviceKey(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // The state is stopped before super.onPause, whereas on resume it restarts only after
        // super.onResume.
        presenter.currentState.onStop();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.currentState.onResume();
    }

    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("filePath", path);
        context.startActivity(intent);
    }

    //VolumeController.ViewHost implementation
    @Override
    public void inflateView(View volumeView) {
        playerView.addVolumeView(volumeView);
    }


    //implements PlayerCallbackContract.CompletionListener
    @Override
    public void onFinished() {
        // The guard avoids calling finish a second time when the activity is already closing, for
        // example after a back press.
        if (!isFinishing()) {
            finish();
        }
    }


    /**
     * As a field initializer this is set before onCreate runs, so it is non-null when handed to
     * the presenter. Both callbacks skip silently when the active device has no engine.
     */
    public PlayerCallbackContract.PlayerNavigator volumeListener = new PlayerCallbackContract.PlayerNavigator() {
        @Override
        public void onVolumeReset() {
            AudioDeviceController device = AudioDeviceManager.INSTANCE.activeDevice.getEngine();

            if (device == null) {
                return;
            }

            // A reset sets the monitor mix to 100.
            device.setMonitorMix(100);
        }

        @Override
        public void onVolumeChanged(int volume) {
            AudioDeviceController device = AudioDeviceManager.INSTANCE.activeDevice.getEngine();

            if (device == null) {
                return;
            }

            device.setMonitorMix(volume);
        }
    };
}
