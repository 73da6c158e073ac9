/*
 * Camera2 preview adapter that picks the active camera by lens facing and, after each camera
 * change, preview resize or pause, tells the presenter whether wide-angle is offered. prepare
 * moves to a camera of the opposite facing, and selectCamera moves to another camera with the same
 * facing as a given id. Both resolve the id through findCameraId, close the camera, reapply the
 * current preview size and refresh the presenter. Camera access failures escape as unchecked
 * throws through sneakyThrow.
 */
package app.camera.adapter;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import app.audio.level.AudioLevelProvider;
import app.camera.presenter.MainScreenPresenter;

public class Camera2Preview extends Camera2Adapter {

    public Camera2Preview(final Context context, AudioLevelProvider mediaManager) {
        super(context, mediaManager);
    }

    @Override
    public void prepare() {
        // Switch to a camera facing the other way.
        cameraId = findCameraId(cameraId, isFrontFacing(cameraId)
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
        closeCamera();
        // Calls the parent directly with the current size so this class's setPreviewSize override
        // does not refresh the presenter; updateFocusMode then runs once, afterwards.
        super.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());

        updateFocusMode();
    }

    public final boolean isFrontFacing(String cameraId) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A missing LENS_FACING value counts as not front, so prepare then searches for a
            // front camera.
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the first other id in the manager's list with the wanted facing, else currentId.
     * Example: with "0" back and "1" front, currentId "0" and facing front give "1"; with only "0"
     * present the result stays "0".
     */
    public final String findCameraId(String currentId, int facing) {
        String defaultCameraId = currentId;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                if (!id.equals(currentId)) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == facing) {
                        defaultCameraId = id;
                        break;
                    }
                }
            }
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
        return defaultCameraId;
    }

    @Override
    public void selectCamera(String id) {
        // Pick another camera with the same facing as the given one.
        cameraId = findCameraId(id, isFrontFacing(id)
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        closeCamera();
        super.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        updateFocusMode();
    }

    public void updateFocusMode() {
        try {
            // Only the camera count matters here: three or more ids, such as "0", "1" and "2",
            // give the wide-angle message, and fewer give the zoom-unsupported one.
            if (cameraManager.getCameraIdList().length >= 3) {
                ((MainScreenPresenter) listener).showWideAngleSupport();
            } else {
                ((MainScreenPresenter) listener).showZoomUnsupported();
            }
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setPreviewSize(int width, int height) {
        super.setPreviewSize(width, height);
        updateFocusMode();
    }

    @Override
    public void onPause() {
        updateFocusMode();
        super.onPause();
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception escapes as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
