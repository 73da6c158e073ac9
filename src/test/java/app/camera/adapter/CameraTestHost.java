/*
 * Registers cameras with Robolectric's camera manager. install adds two and addBackCamera adds one
 * more. The camera helper builds each from its facing, flash flag, output sizes and fps ranges.
 * addProfile gives each a QUALITY_HIGH CamcorderProfile under the same numeric id. All cameras
 * share one active array, exposure range, zoom limit and single autofocus region, and sensor
 * orientation follows facing.
 */
package app.camera.adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The host's part for camera tests: Robolectric's CameraManager given a back camera "0" (720,
 * 1080 and 2160 recorder sizes, 24/30/60 fps, flash, exposure -12..12, 8x digital zoom) and a
 * front camera "1" (720 and 1080, 30 fps, no flash), each with a CamcorderProfile.
 */
public final class CameraTestHost {
    /**
     * A 4000x3000 active array shared by every camera this host registers.
     */
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);

    /**
     * Only static helpers, so no instances are made.
     */
    private CameraTestHost() {}

    /** Adds the back and front cameras. */
    public static CameraManager install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The variable 15..30 range sits beside the fixed 24, 30 and 60 ranges.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true,
                new Size[] {new Size(1280, 720), new Size(1440, 1080), new Size(1920, 1080),
                        new Size(3840, 2160)},
                new Range[] {new Range<>(15, 30), new Range<>(24, 24), new Range<>(30, 30),
                        new Range<>(60, 60)}));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false,
                new Size[] {new Size(1280, 720), new Size(1920, 1080)},
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)}));
        // Each profile is keyed by the same integer as its camera's id string.
        addProfile(0);
        addProfile(1);
        return manager;
    }

    /** Adds a further back camera (a wide lens) with the given numeric id. */
    public static void addBackCamera(Context context, String id) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // No flash and only a fixed 30 fps range, so this camera offers fewer choices than camera
        // "0".
        shadowOf(manager).addCamera(id, camera(CameraCharacteristics.LENS_FACING_BACK, false,
                new Size[] {new Size(1280, 720), new Size(1920, 1080)},
                new Range[] {new Range<>(30, 30)}));
        // id must be numeric. Otherwise parseInt throws NumberFormatException, after the camera
        // has already been added.
        addProfile(Integer.parseInt(id));
    }

    private static void addProfile(int id) {
        // Every camera gets the same profile: MPEG-4 with 17 Mbit/s H.264 at 1920x1080 and 30 fps,
        // plus 2-channel AAC at 48 kHz and 96 kbit/s.
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
    }

    private static CameraCharacteristics camera(int facing, boolean flash, Size[] sizes,
                                                Range<Integer>[] fpsRanges) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Every given size becomes an output size in the stream configuration map.
        for (Size size : sizes) map.addOutputSize(size);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        // Exposure compensation and the 8x digital zoom limit are the same for every camera.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        // Front cameras get 270 and all others 90.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION,
                facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // One autofocus metering region on every camera.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        return characteristics;
    }
}
