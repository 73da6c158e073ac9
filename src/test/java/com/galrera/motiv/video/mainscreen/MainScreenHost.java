package com.galrera.motiv.video.mainscreen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.camera.adapter.CameraTestHost;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part for the main screen: the cameras, the permissions the user granted or not, the
 * system settings a phone has, and the preview surface that Android hands a drawn TextureView.
 */
public final class MainScreenHost {

    private MainScreenHost() {}

    /** Cameras and settings; the runtime permissions only when granted is true. */
    public static void install(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        CameraTestHost.install(app);
        // Frames come with time, as on a display's vsync, not all at once on every idle.
        ShadowChoreographer.setPaused(true);
        // The theme the app picks on its first resume (dark), as after its first run: Robolectric
        // cannot recreate a shown activity from a posted task.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // The analytics prompt the app starts on its first run, answered (AnalyticsOptInTest asks anew).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefsAnalyticsOptInShown", true).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Install-time permissions, and those the system no longer asks for on this API level.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (granted) {
            grantRuntimePermissions();
        }
    }

    public static void grantRuntimePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** The manifest's launcher activity, started and resumed as Android does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        idle();
        return controller;
    }

    /** Hands each TextureView on screen its surface, as drawing it with hardware does. */
    public static void provideSurfaces(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (TextureView view : find(root, TextureView.class, new java.util.ArrayList<>())) {
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        Math.max(view.getWidth(), 1080), Math.max(view.getHeight(), 1920));
            }
        }
        // The camera opens, then its session is configured: two rounds of callbacks.
        idle();
        idle();
    }

    /** Lets half a second pass on the main thread: camera callbacks and frames arrive. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static <T extends View> java.util.List<T> find(View view, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), type, found);
            }
        }
        return found;
    }
}
