/*
 * Each test builds a new fixture and may add a camera or saved choices before start. It then
 * checks the adapter, view and recorder the launched activity set up. tearDown finishes the screen
 * unless a test has already destroyed it and cleared the controller.
 */
package app.camera.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import com.galrera.motiv.video.mainscreen.MainScreenHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * How Camera2Adapter sets up a session from the camera's capabilities and the saved choices,
 * through MainActivity's own graph on Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {
    private CameraScreenFixture screen;

    @Before
    public void setUp() {
        screen = new CameraScreenFixture();
    }

    @After
    public void tearDown() {
        screen.finish();
    }

    /**
     * The same preferences file the fixture writes its welcome flag to.
     */
    private SharedPreferences prefs() {
        return screen.app.getSharedPreferences("com.galrera.motiv.video", 0);
    }

    @Test
    public void wideLensIsOfferedWithThreeOrMoreCamerasAndChoosingItOpensIt() throws Exception {
        // Both the manufacturer and the extra camera are set before start, so they are in place
        // when the screen launches.
        ShadowBuild.setManufacturer("samsung");
        // Adds back camera "2", the third camera in this test.
        CameraTestHost.addBackCamera(screen.app, "2");
        screen.start();

        assertEquals(Camera2Preview.class, screen.camera.getClass());
        assertEquals(View.VISIBLE, screen.view.lensButton.getVisibility());
        screen.view.lensButton.performClick();
        // Idled twice, so work the click posts and any work that work posts in turn run before the
        // checks.
        MainScreenHost.idle();
        MainScreenHost.idle();
        assertEquals("2", screen.camera.getCameraId());
        assertNotNull(screen.camera.captureSession);
    }

    @Test
    public void wideLensIsHiddenWithTwoCameras() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        screen.start();

        assertNotEquals(View.VISIBLE, screen.view.lensButton.getVisibility());
    }

    @Test
    public void aCameraLockHeldByAnotherOpenOrCloseIsNotGivenBackByTheScreen() throws Exception {
        screen.start();
        // acquire takes the only permit: availablePermits goes from 1 to 0, so the surface setup
        // below finds the lock held.
        screen.camera.cameraLock.acquire();
        // The surface's setup times out waiting, then the home button stops the screen.
        assertThrows(RuntimeException.class, () -> screen.camera.setPreviewSize(1080, 1920));
        // The failed setup does not release a permit it never took.
        assertEquals(0, screen.camera.cameraLock.availablePermits());
        screen.controller.pause().stop();
        // Pausing and stopping leave the count at 0 as well.
        assertEquals(0, screen.camera.cameraLock.availablePermits());
        // Released before destroy so the lock is free again when the screen closes. Clearing
        // controller makes the fixture's finish skip a second teardown.
        screen.camera.cameraLock.release();
        screen.controller.destroy();
        screen.controller = null;
    }

    @Test
    public void backingOutStopsWatchingTheAutoRotateSetting() throws Exception {
        screen.start();
        // Destroyed here rather than in tearDown so the observer list can be checked afterwards.
        screen.controller.pause().stop().destroy();
        screen.controller = null;
        // accelerometer_rotation is the system auto-rotate setting, and no observer may remain on
        // its URI once the activity is destroyed.
        assertTrue(shadowOf(screen.app.getContentResolver())
                .getContentObservers(Settings.System.getUriFor("accelerometer_rotation")).isEmpty());
    }

    @Test
    public void savedResolutionAndFrameRateOpenTheNextSession() throws Exception {
        // Written before start so the first session opens with them.
        prefs().edit().putInt("current_video_resolution_key", 720)
                .putInt("current_video_fps_key", 24).commit();
        screen.start();

        assertEquals(720, screen.camera.getResolution());
        assertEquals(24, screen.camera.getFps());
        // Robolectric's shadow of the MediaRecorder that the controller configured.
        ShadowMediaRecorder recorder = Shadow.extract(screen.recorderController().mediaRecorder);
        // 720 lines maps to the back camera's 1280x720 size, so the recorder is set to width 1280
        // and height 720.
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
    }

    @Test
    public void unofferedSavedChoicesFallBackTo1080At30() throws Exception {
        // The back camera offers neither 480 lines nor 50 fps.
        prefs().edit().putInt("current_video_resolution_key", 480)
                .putInt("current_video_fps_key", 50).commit();
        screen.start();

        // Both values fall back to choices the back camera does offer: 1920x1080, and the fixed
        // 30..30 range.
        assertEquals(1080, screen.camera.getResolution());
        assertEquals(30, screen.camera.getFps());
        // The fallback replaces the saved 480 and 50 in preferences.
        assertEquals(1080, prefs().getInt("current_video_resolution_key", 0));
        assertEquals(30, prefs().getInt("current_video_fps_key", 0));
    }
}
