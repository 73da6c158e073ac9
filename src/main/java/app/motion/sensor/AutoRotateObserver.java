package app.motion.sensor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.OrientationEventListener;

import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.SessionEvents;

/**
 * An observer that extends `OrientationEventListener` to monitor device rotation and
 * handle system settings-based auto-rotation changes.
 */
public final class AutoRotateObserver extends OrientationEventListener implements SessionEvents {
    public final ContentResolver contentResolver;
    public final ContentObserver settingObserver;
    public SessionEvents.Listener callback;

    /**
     * Constructor that takes a context to detect changes in system settings for auto-rotation.
     * @param context The context of the application component.
     */
    public AutoRotateObserver(Context context) {
        super(context);

        this.contentResolver = context.getContentResolver();
        settingObserver = new SettingObserver(new Handler());
        // new Handler() binds to the calling thread's Looper, so construct this on a thread that
        // has one. Change notifications run there. The registration also covers descendant URIs
        // and lasts until release().
        this.contentResolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, settingObserver);
    }

    /**
     * Stops watching the auto-rotate setting, when the screen is destroyed.
     */
    public void release() {
        contentResolver.unregisterContentObserver(settingObserver);
    }

    /**
     * Called when the device's orientation changes. It forwards the new rotation event to a callback.
     * @param rotation The new rotation in degrees.
     */
    @Override
    public void onOrientationChanged(int rotation) {
        // callback must be a MainScreenPresenter. When the device lies flat, the platform passes
        // ORIENTATION_UNKNOWN (-1), and it is forwarded unchanged.
        ((MainScreenPresenter) this.callback).setRotation(rotation);
    }

    /**
     * Pauses the orientation listening.
     */
    public void pause() {
        disable();
    }

    /**
     * Resumes the orientation listening if the device can detect orientation.
     */
    public void resume() {
        // Enabling is skipped on devices with no sensor able to report orientation.
        if (canDetectOrientation()) {
            enable();
        }
    }

    /**
     * Checks if the system's auto-rotate is enabled.
     * @return `true` if the system has auto-rotation enabled, otherwise `false`.
     */
    public final boolean isSystemAutoRotate() {
        // A missing setting reads as 0 and counts as auto-rotate off.
        return Settings.System.getInt(this.contentResolver, "accelerometer_rotation", 0) == 1;
    }

    /**
     * An inner class that observes changes in the system's auto-rotate setting.
     * It acts as an observer listening to when the user toggles auto-rotation in device settings.
     */
    public final class SettingObserver extends ContentObserver {
        public SettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // First, call the parent class's onChange method.
            super.onChange(selfChange);
            if (AutoRotateObserver.this.isSystemAutoRotate()) {
                // If auto-rotation is enabled, re-enable orientation listening
                // when the device can detect orientation.
                SessionEvents.Listener listener = AutoRotateObserver.this.callback;
                // This acts on the presenter's autoRotateObserver, not directly on this instance.
                // The two are the same only when the presenter holds this observer.
                OrientationEventListener observer = (AutoRotateObserver) ((MainScreenPresenter) listener).autoRotateObserver;
                if (observer.canDetectOrientation()) {
                    observer.enable();
                }
            } else {
                // If auto-rotation is disabled, disable the orientation listener
                // and, while orientation tracking is running, read the rotation setting.
                SessionEvents.Listener listener = AutoRotateObserver.this.callback;
                MainScreenPresenter presenter = (MainScreenPresenter) listener;
                ((AutoRotateObserver) presenter.autoRotateObserver).disable();
                // The rotation setting is re-read only while the screen follows the phone rotation.
                if (presenter.uiListener.isPortraitLocked()) {
                    presenter.readRotationSetting();
                }
            }
        }
    }
}
