package app.media.contract;

import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import app.media.share.PlayerStateListener;
import app.media.share.VideoFileObserver;
import app.media.view.VideoPlayerView;
import app.camera.presenter.SessionStateObserver;
import app.video.core.feature.session.receiver.SensorReceiver;
import storage.StorageCallbacks;
import storage.StorageHelper;

/**
 * Presenter of the player screen. View, device and progress callbacks go to whichever PlayerState
 * is current.
 */
public class VideoPlayerPresenter implements PlayerCallbackContract
        , VideoPlayerView.ViewListener
        , AudioDeviceManager.DeviceObserver
        , ObserverContract.ObserverListener
        , PlayerStateContract.ProgressListener
        , SessionStateObserver.Listener {

    /**
     * First monitor mix reported by the device, -1 until one is received.
     */
    public int savedMonitorMix;
    public final StorageCallbacks playerControl;
    public final AudioDeviceManager deviceManager;
    public PlayerState currentState;
    public VideoPlayerView view;
    /**
     * Field names differ from classes: idleState holds a PausedState and is the start state,
     * playingState a PreparingState, pausedState a PlayState.
     */
    public final PlayerState idleState = new PausedState(this);
    public final PlayerState playingState = new PreparingState(this);
    public final PlayerState pausedState = new PlayState(this);
    public final ObserverContract observer;
    public final PlayerStateContract playerListener;
    public SessionStateObserver sessionObserver;
    public PlayerNavigator volumeListener;
    public String path;
    public CompletionListener completionListener;

    public VideoPlayerPresenter(AudioDeviceManager source
            , final ShareContract shareControl
            , final StorageCallbacks playerControl
            , final ObserverContract fileObserver
            , final PlayerStateContract userListener
            , final SessionStateObserver sessionObserver
    ) {
        super();

        // init status
        this.currentState = idleState;
        // init field
        this.playerControl = playerControl;
        this.deviceManager = source;
        this.observer = fileObserver;
        this.playerListener = userListener;
        this.sessionObserver = sessionObserver;
        // Keep track of the monitor mix to restore after playing.
        this.savedMonitorMix = -1;
    }

    /**
     * The && means the cast runs only when USB permission is granted. A device that is not a
     * DefaultAudioDevice then throws.
     */
    public static boolean isReady(VideoPlayerPresenter self) {
        return self.deviceManager.activeDevice.hasUsbPermission()
                && ((DefaultAudioDevice) self.deviceManager.activeDevice).productId == 4113;
    }

    /**
     * Base of the player states; the presenter forwards its callbacks to the current state.
     */
    public abstract static class PlayerState implements
            PlayerCallbackContract
            , VideoPlayerView.ViewListener
            , AudioDeviceManager.DeviceObserver
            , PlayerStateContract.ProgressListener
            , SessionStateObserver.Listener {

        public final VideoPlayerPresenter presenter;

        public PlayerState(VideoPlayerPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public abstract void onPlayClicked();

        @Override
        public abstract void onBackClicked();

        public void onBuffer() {
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public void onPlaybackCompleted() {
        }

        @Override
        public void onStateChanged() {
        }

        @Override
        public void onDeviceChanged(AudioDevice device) {
        }

        public void onResume() {
        }

        public abstract void onStop();

        public void onEnter() {
        }

        public void onExit() {
        }
    }

    /**
     * Setting the state that is already current does nothing. Otherwise the old state's onExit
     * runs before the swap and the new state's onEnter after it.
     */
    public static void setState(VideoPlayerPresenter component, PlayerState state) {
        if (component.currentState != state) {
            component.currentState.onExit();
            component.currentState = state;
            component.currentState.onEnter();
        }
    }

    /**
     * Handling of progress, closing and stopping shared by all states.
     */
    public static abstract class BaseState extends PlayerState {
        public BaseState(VideoPlayerPresenter presenter) {
            super(presenter);
        }

        @Override
        public void onMonitorMixChanged(int monitorMix) {
            // Only the first monitor mix is kept. -1 means none received yet, so a reported -1 leaves
            // the slot open.
            if (presenter.savedMonitorMix == -1) {
                presenter.savedMonitorMix = monitorMix;
            }
        }

        /**
         * Back from any state closes the player: back to idleState, view released, then
         * completionListener, which must be set.
         */
        @Override
        public void onBackClicked() {
            setState(presenter, presenter.idleState);
            presenter.view.release();
            presenter.completionListener.onFinished();
        }

        @Override
        public void onStop() {
            presenter.view.savePosition();
            setState(presenter, presenter.idleState);
        }
    }


    /**
     * Initial state of the player.
     */
    public static class PausedState extends BaseState {
        public PausedState(VideoPlayerPresenter presenter) {
            super(presenter);
        }

        @Override
        public void onPlayClicked() {
            setState(presenter, presenter.playingState);
        }

        @Override
        public void onPrepared() {
            presenter.view.onVideoPrepared();
        }

        @Override
        public void onResume() {
            // This state becomes the monitor mix target itself, bypassing the presenter. The casts
            // require the concrete helper, observer and listener types.
            presenter.view.showControls();
            ((StorageHelper) presenter.playerControl).registerBatteryReceiver();
            ((VideoFileObserver) presenter.observer).startWatching();
            ((PlayerStateListener) presenter.playerListener).listener = this;
            // onStop unregisters the receiver each time, so each resume registers it again.
            ((SensorReceiver) presenter.sessionObserver).start();
        }

        @Override
        public void onStop() {
            super.onStop();
            SensorReceiver receiver = ((SensorReceiver) presenter.sessionObserver);
            // The receiver must have been registered through its context, or unregistering throws.
            receiver.context.unregisterReceiver(receiver);
        }

        @Override
        public void onBuffer() {
            presenter.view.setPath(presenter.path);
            presenter.view.refreshLayout();
            // When ready, the device's selected index is sent as a progress value at once.
            // stateListener.listener must already be set by onResume.
            if (isReady(presenter)) {
                PlayerStateListener stateListener = (PlayerStateListener) presenter.playerListener;
                stateListener.listener.onMonitorMixChanged(stateListener.source.activeDevice.getMonitorMix());
            }
            ((SensorReceiver) presenter.sessionObserver).start();
        }
    }

    /**
     * Entered from PausedState on play.
     */
    public static class PreparingState extends BaseState {

        public PreparingState(VideoPlayerPresenter presenter) {
            super(presenter);
        }

        @Override
        public void onStateChanged() {
            stopPlaying();
        }

        @Override
        public void onDeviceChanged(AudioDevice device) {
            stopPlaying();
        }

        @Override
        public void onPlaybackCompleted() {
            presenter.view.resetPlayback();
            presenter.view.setPath(presenter.path);
            setState(presenter, presenter.idleState);
        }

        @Override
        public void onEnter() {
            // Receives device callbacks only while current. onExit removes it again.
            presenter.deviceManager.observers.add(this);
            presenter.view.play();
            // The volumeListener is told about readiness only when the device is ready and unlocked
            // and a volumeListener is set.
            if (isReady(presenter) && !presenter.deviceManager.activeDevice.isLocked() && presenter.volumeListener != null) {
                presenter.volumeListener.onVolumeReset();
            }
        }

        @Override
        public void onExit() {
            presenter.deviceManager.observers.remove(this);
            // On leaving, the volumeListener gets savedMonitorMix, which may still be -1.
            if (isReady(presenter) && !presenter.deviceManager.activeDevice.isLocked() && presenter.volumeListener != null) {
                presenter.volumeListener.onVolumeChanged(presenter.savedMonitorMix);
            }
        }

        @Override
        public void onStop() {
            // This already returns to idleState, so the setState in super.onStop does nothing.
            stopPlaying();
            super.onStop();
        }

        @Override
        public void onPlayClicked() {
            setState(presenter, presenter.pausedState);
        }

        /**
         * Pauses the view, then goes back to idleState, which runs this state's onExit.
         */
        public final void stopPlaying() {
            presenter.view.pause();
            setState(presenter, presenter.idleState);
        }
    }

    public static class PlayState extends BaseState {
        public PlayState(VideoPlayerPresenter presenter) {
            super(presenter);
        }

        @Override
        public void onPlayClicked() {
            // Play here returns to playingState.
            setState(presenter, presenter.playingState);
        }

        @Override
        public void onEnter() {
            presenter.view.pause();
        }
    }


    // ============ bind interface with DeviceObserver, ViewListener===================
    @Override
    public void onStateChanged() {
        currentState.onStateChanged();
    }

    @Override
    public void onMonitorMixChanged(int monitorMix) {
        currentState.onMonitorMixChanged(monitorMix);
    }

    @Override
    public void onDeviceChanged(AudioDevice device) {
        currentState.onDeviceChanged(device);
    }

    @Override
    public void onPlayClicked() {
        currentState.onPlayClicked();
    }

    @Override
    public void onBackClicked() {
        currentState.onBackClicked();
    }

    @Override
    public void onPlaybackCompleted() {
        currentState.onPlaybackCompleted();
    }

    @Override
    public void onPrepared() {
        currentState.onPrepared();
    }
    // ============end========bind interface with DeviceObserver, ViewListener==end=========
}
