/*
 * Robolectric tests for the main screen's controls. Each test launches MainActivity through
 * MainScreenHost, supplies its surfaces, and gets the Camera2Adapter that the presenter's recorder
 * wraps. The tests drive taps, timed touches, seek-bar changes, sensor events and capture results,
 * then check the adapter's request builder, view state or the next started activity. tap and touch
 * both drain the looper through MainScreenHost.idle before anything is asserted. Every test gets a
 * screen opened in openMainScreen and closed in closeMainScreen. One test closes that screen,
 * changes the reported device model, and launches again.
 */
package com.galrera.motiv.video.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.camera.adapter.Camera2Adapter;
import app.camera.ui.MainViewControl;
import app.motion.sensor.DeviceDelegate;
import app.motion.sensor.OrientationSensor;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.helper.metering.VolumeUnitMeterBarHorizontal;
import com.galrera.motiv.video.mainscreen.view.MainView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * Issue 5: the main screen's controls reach Camera2Adapter, the sensors and the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenControlsTest {

    private ActivityController<?> controller;
    private MainActivity activity;
    private Camera2Adapter adapter;

    @Before
    public void openMainScreen() throws Exception {
        MainScreenHost.install(true);
        launch();
    }

    private void launch() throws Exception {
        // Surfaces are supplied before the adapter is read, and the recorder must be a
        // DeviceDelegate whose delegate is a Camera2Adapter, otherwise these casts throw.
        controller = MainScreenHost.launch();
        activity = (MainActivity) controller.get();
        MainScreenHost.provideSurfaces(activity);
        adapter = (Camera2Adapter) ((DeviceDelegate) activity.presenter.recorder).delegate;
        // Taps right after the screen is built are ignored for 1.25 s.
        activity.presenter.lastCheckTime = 0;
    }

    @After
    public void closeMainScreen() {
        controller.pause().stop().destroy();
    }

    private void tap(int id) {
        // Idles twice so that work queued during the first pass also runs before any check.
        activity.findViewById(id).performClick();
        MainScreenHost.idle();
        MainScreenHost.idle();
    }

    private void touch(View view, float x, float y, long holdMillis) {
        // The down event uses the current uptime. The looper then advances by holdMillis, and the
        // up event keeps the same down time. These tests use 50 ms as a tap and 800 ms as a long
        // press.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        MainScreenHost.idle();
    }

    @Test
    public void tapSetsTheFocusAndExposureRegionsAndShowsTheIndicator() {
        View preview = activity.findViewById(R.id.preview_texture);
        // Touching at 300,400 sets both the AF and AE regions, and the crosshair's centre lands
        // within 1 px of that point.
        touch(preview, 300, 400, 50);
        assertNotNull(adapter.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
        assertNotNull(adapter.requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
        View crosshair = activity.findViewById(R.id.focus_crosshair);
        assertEquals(300f, crosshair.getX() + crosshair.getWidth() / 2f, 1f);
        assertEquals(400f, crosshair.getY() + crosshair.getHeight() / 2f, 1f);
    }

    @Test
    public void turningThePhoneRotatesTheIconsWhileTheScreenStaysPortrait() {
        // The window needs focus before the 90° orientation is delivered. The screen then stays
        // portrait while the settings icon turns to -90°.
        activity.onWindowFocusChanged(true);
        ((app.motion.sensor.AutoRotateObserver) activity.presenter.autoRotateObserver).onOrientationChanged(90);
        MainScreenHost.idle();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(-90f, activity.findViewById(R.id.btn_settings).getRotation(), 0.01f);
        // Turned in place, the top row's labels stay whole: each control is square.
        for (int id : new int[] {R.id.btn_settings, R.id.btn_flash, R.id.btn_overlay, R.id.btn_resolution,
                R.id.btn_fps, R.id.btn_mic_setup}) {
            View control = activity.findViewById(id);
            assertEquals(control.getWidth(), control.getHeight());
        }
    }

    @Test
    public void thePhoneGoingStillAfterMovingRefocusesContinuously() {
        View preview = activity.findViewById(R.id.preview_texture);
        // The tap puts autofocus in AUTO mode. A gyro reading of 1 and then 0.1 on the x axis,
        // moving and then still, switches it to continuous-video.
        touch(preview, 300, 400, 50);
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO), adapter.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        app.motion.sensor.GyroStillnessDetector gyro = (app.motion.sensor.GyroStillnessDetector) activity.presenter.stillnessDetector;
        Sensor gyroscope = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        gyro.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {1f, 0f, 0f}).build());
        gyro.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {0.1f, 0f, 0f}).build());
        MainScreenHost.idle();
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO), adapter.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void theSmN975u1ModelAlsoRefocusesContinuously() throws Exception {
        // Closes the screen opened in setUp, changes the reported manufacturer and model,
        // relaunches, and repeats the stillness steps on the new screen.
        closeMainScreen();
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-N975U1");
        launch();
        thePhoneGoingStillAfterMovingRefocusesContinuously();
    }

    @Test
    public void thePeakMarkerStopsLeftOfTheMeterNeedle() {
        VolumeUnitMeterBarHorizontal meter = activity.findViewById(R.id.level_meter);
        meter.layout(0, 0, 400, 40);
        meter.setProgress(50);
        meter.setPeakProgress(50);
        RectF marker = new RectF();
        // The Canvas subclass draws nothing. It records the bounds of each path passed to
        // drawPath, so marker ends up holding the last path drawn.
        meter.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(marker, true);
            }
        });
        // Half of 100 on 400 px: the block ends at 200, the needle spans 175 to 180 (the bounds
        // take in the arc's control points, a little past its edge).
        assertEquals(175f, marker.right, 1.5f);
    }

    @Test
    public void longPressLocksExposure() {
        View preview = activity.findViewById(R.id.preview_texture);
        touch(preview, 300, 400, 50);
        // The first, short touch sets the regions, and the 800 ms hold then locks exposure.
        touch(preview, 300, 400, 800);
        assertEquals(Boolean.TRUE, adapter.requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK));
    }

    @Test
    public void exposureBarSetsTheCompensationWithinTheCameraRange() {
        // The long press comes first, then a capture result reporting the focus locked, so the
        // lock label can appear.
        touch(activity.findViewById(R.id.preview_texture), 300, 400, 800);
        // The camera reports the focus locked after the long press: the lock shows.
        adapter.captureCallback.onCaptureCompleted(adapter.captureSession, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED).build());
        MainScreenHost.idle();
        assertTrue(activity.findViewById(R.id.txt_lock).isShown());
        SeekBar exposure = activity.findViewById(R.id.seek_exposure);
        // The x position is 75% along the track, measured inside the left and right padding.
        touch(exposure, exposure.getPaddingLeft() + 0.75f * (exposure.getWidth() - exposure.getPaddingLeft()
                - exposure.getPaddingRight()), exposure.getHeight() / 2f, 50);
        // 75 % of -12..12.
        assertEquals(Integer.valueOf(6), adapter.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void zoomSetsTheCropRegionAndShowsTheLevelAndStopsAtTheMaximum() {
        SeekBar zoom = activity.findViewById(R.id.seek_zoom);
        // The listener is called directly with fromUser true: first 0, then the zoom bar is
        // refreshed, then 100 for the maximum.
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 0, true);
        ((MainView) activity.mainView).updateZoomBar();
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 100, true);
        MainScreenHost.idle();
        // 8x of a 4000 x 3000 array: 500 x 372 (multiples of 4), centred.
        assertEquals(new Rect(1750, 1314, 2250, 1686), adapter.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals("8.0x", ((TextView) activity.findViewById(R.id.txt_zoom)).getText().toString());
    }

    @Test
    public void torchTurnsOnAndOff() {
        // Each tap toggles the torch. The button's selected state follows the flash mode.
        tap(R.id.btn_flash);
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH), adapter.requestBuilder.get(CaptureRequest.FLASH_MODE));
        assertTrue(activity.findViewById(R.id.btn_flash).isSelected());
        tap(R.id.btn_flash);
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_OFF), adapter.requestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void switchCameraOpensTheFrontCamera() {
        // Switching opens camera "1" as the front camera with a new capture session.
        tap(R.id.btn_switch_camera);
        assertEquals("1", adapter.getCameraId());
        assertTrue(adapter.isFrontCamera());
        assertNotNull(adapter.captureSession);
    }

    @Test
    public void resolutionAndFrameRateStepAndAreSaved() {
        // One tap moves the resolution to 2160, shows "2160p" and saves it. The fps tap takes the
        // next supported rate after 30, wrapping around with the modulo: with [30, 60] it gives
        // 60, and if 30 were last it would return to the first entry.
        tap(R.id.btn_resolution);
        assertEquals(2160, adapter.getResolution());
        assertEquals(2160, adapter.preferences.getInt("current_video_resolution_key", 0));
        assertEquals("2160p", ((TextView) activity.findViewById(R.id.btn_resolution)).getText().toString());
        tap(R.id.btn_fps);
        assertEquals(adapter.getSupportedFps(2160).get((adapter.getSupportedFps(2160).indexOf(30) + 1)
                % adapter.getSupportedFps(2160).size()).intValue(), adapter.getFps());
        assertEquals(adapter.getFps(), adapter.preferences.getInt("current_video_fps_key", 0));
        // The new session is ready: "Please wait…" is gone.
        assertFalse(activity.findViewById(R.id.txt_status).isShown());
    }

    @Test
    public void overlayCyclesGridLevelNoneAndTheLevelFollowsGravity() {
        MainView view = (MainView) activity.mainView;
        // Each overlay tap moves through GRID, LEVEL and NONE, and LEVEL mode registers the
        // orientation sensor.
        tap(R.id.btn_overlay);
        assertEquals(MainViewControl.GridMode.GRID, view.gridMode);
        tap(R.id.btn_overlay);
        assertEquals(MainViewControl.GridMode.LEVEL, view.gridMode);
        SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        OrientationSensor orientation = (OrientationSensor) activity.presenter.orientationSensor;
        assertTrue(shadowOf(sensors).hasListener(orientation));
        // Uses the manager's gravity sensor if one exists, otherwise a shadow instance. Equal x
        // and y components of 1 give the expected 45° level angle.
        orientation.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
                        ? sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)
                        : org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
                .setValues(new float[] {1f, 1f, 9f}).build());
        MainScreenHost.idle();
        assertEquals(45f, view.levelAngle, 0.01f);
        tap(R.id.btn_overlay);
        assertEquals(MainViewControl.GridMode.NONE, view.gridMode);
    }

    @Test
    public void wideButtonIsHiddenWhereNoLensChoiceIsOffered() {
        assertFalse(activity.findViewById(R.id.btn_lens).isShown());
    }

    @Test
    public void buttonsOpenSettingsMicSetupAndGalleryAndTheLastClipPlays() throws Exception {
        // Each tap starts one activity, and getNextStartedActivity takes them off in the same
        // order.
        tap(R.id.btn_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galrera.motiv.video.appsettings.SettingsActivity", settings.getComponent().getClassName());
        tap(R.id.btn_mic_setup);
        assertEquals("com.galrera.motiv.video.micsetup.MicSetupActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.btn_library);
        assertEquals("com.galrera.motiv.video.videolibrary.view.VideoLibraryActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A clip recorded and stopped; its thumbnail plays it.
        tap(R.id.btn_record);
        // The clip path is the output path set on the MediaRecorder behind the audio level source.
        String clip = shadowOf(((MediaRecorderController) AudioLevelProvider.INSTANCE.source).mediaRecorder).getOutputPath();
        // The host's recorder writes the video.
        java.nio.file.Files.write(new java.io.File(clip).toPath(), new byte[] {0, 0, 0, 24});
        // The second record tap stops recording. The gallery thumbnail then starts the player with
        // the clip's path in the "filePath" extra.
        tap(R.id.btn_record);
        tap(R.id.btn_gallery);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galrera.motiv.video.player.VideoPlayerActivity", player.getComponent().getClassName());
        assertEquals(clip, player.getStringExtra("filePath"));
    }

    @Test
    public void tutorialShowsOnceAndBackShowsTheExitDialog() throws Exception {
        MainView view = (MainView) activity.mainView;
        // The tutorial shows on first launch. Once it is finished, a pause and resume does not
        // bring it back.
        assertTrue(view.tutorialCards.isShowing());
        view.tutorialCards.dialog.findViewById(android.R.id.content);
        view.tutorialCards.finish();
        assertTrue(!view.tutorialCards.isShowing());
        controller.pause().resume();
        MainScreenHost.idle();
        assertTrue(!view.tutorialCards.isShowing());

        // Back shows the exit dialog, and its positive button finishes the activity.
        activity.onBackPressed();
        MainScreenHost.idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenHost.idle();
        assertTrue(activity.isFinishing());
    }
}
