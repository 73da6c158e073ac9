/*
 * Works like CameraCapabilities, except that supportsResolution rejects Ultra HD before consulting
 * the parent, so isResolutionSupported is false for 4K. Other resolutions still use the parent's
 * height check.
 */
package app.camera.capabilities;

import android.content.Context;

/**
 * Camera and audio properties without 4K support.
 */
public class RestrictedCameraCapabilities extends CameraCapabilities {

  public RestrictedCameraCapabilities(final Context context, final String cameraId, final boolean frontCamera) {
    super(context, cameraId, frontCamera);
  }

  @Override
  public boolean supportsResolution(Resolution resolution) {
    if (resolution.getResolution() == Resolution.ULTRA_HD.getResolution()) {
      return false;
    }
    return super.supportsResolution(resolution);
  }

}
