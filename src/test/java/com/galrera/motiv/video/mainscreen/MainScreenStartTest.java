/*
 * Checks how the launcher activity brings up the main screen on Robolectric's camera. Each test
 * installs the host itself, with or without the runtime permissions, launches the activity and
 * supplies preview surfaces. It then inspects the Camera2Adapter reached through the presenter's
 * recorder.
 */
package com.galrera.motiv.video.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import app.camera.adapter.Camera2Adapter;
import app.motion.sensor.DeviceDelegate;

import com.galrera.motiv.video.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 3: the launcher activity opens the main screen, through the program's own classes, on
 * Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

    /**
     * The presenter's recorder is a DeviceDelegate whose delegate is the Camera2Adapter; both
     * casts fail if either type changes.
     */
    private static Camera2Adapter adapter(MainActivity activity) {
        return (Camera2Adapter) ((DeviceDelegate) activity.presenter.recorder).delegate;
    }

    @Test
    public void firstStartAsksForPermissionsAndGrantingOpensTheMainScreen() throws Exception {
        MainScreenHost.install(false);
        ActivityController<?> controller = MainScreenHost.launch();
        MainActivity activity = (MainActivity) controller.get();
        // The permission request made during launch is read back from the shadow activity, because
        // no system dialog appears.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.CAMERA));
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.RECORD_AUDIO));
        // Without camera and audio permissions the session must not start during launch.
        assertTrue(!activity.presenter.sessionStarted);

        // The shadow grants them before the result arrives, so any permission check made in the
        // callback agrees with the results passed.
        MainScreenHost.grantRuntimePermissions();
        int[] results = new int[requested.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(1, requested, results);
        // Surfaces come after the grant, since the capture session needs the preview surface.
        MainScreenHost.provideSurfaces(activity);

        assertTrue(activity.presenter.sessionStarted);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_record).getVisibility());
        assertNotNull(adapter(activity).captureSession);
    }

    @Test
    public void startWithPermissionsOpensTheCameraWithPreviewAndRecorderSurfaces() throws Exception {
        MainScreenHost.install(true);
        ActivityController<?> controller = MainScreenHost.launch();
        MainActivity activity = (MainActivity) controller.get();
        MainScreenHost.provideSurfaces(activity);

        Camera2Adapter adapter = adapter(activity);
        assertEquals("0", adapter.getCameraId());
        assertNotNull(adapter.cameraDevice);
        assertNotNull(adapter.captureSession);
        // The repeating request targets two surfaces, the preview's and the recorder's.
        assertEquals(2, adapter.requestBuilder.build().getTargets().size());
    }

    @Test
    public void leavingAndComingBackReleasesAndReopensTheCamera() throws Exception {
        MainScreenHost.install(true);
        ActivityController<?> controller = MainScreenHost.launch();
        MainActivity activity = (MainActivity) controller.get();
        MainScreenHost.provideSurfaces(activity);
        Camera2Adapter adapter = adapter(activity);
        assertNotNull(adapter.cameraDevice);

        controller.pause().stop();
        // The idle lets the release callbacks run before cameraDevice is checked.
        MainScreenHost.idle();
        assertNull(adapter.cameraDevice);

        controller.restart().resume();
        // Two idles, as in provideSurfaces: one for the camera opening and one for its session
        // being configured.
        MainScreenHost.idle();
        MainScreenHost.idle();
        assertNotNull(adapter.cameraDevice);
        assertNotNull(adapter.captureSession);
    }
}
