/*
 * Describes what one camera and the audio input can record. The constructor reads the camera's
 * characteristics once through CameraManager and keeps the sizes MediaRecorder can output. For
 * each height of 720, 1080 and 2160 it also keeps the widest width offered, and supportsResolution
 * checks against those heights. Frame rates are the upper bounds of the camera's fps ranges,
 * without 60 for 4K. Audio sample rates are probed with AudioRecord and audio bit rates by
 * preparing a MediaRecorder. The current fps and audio settings come from a private
 * SharedPreferences file.
 */
package app.camera.capabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Size;

import app.recorder.model.Resolutions;
import app.logging.Logs;
import b.t.AppHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Camera and audio properties.
 */
public class CameraCapabilities implements Resolutions {

  /**
   * When null, getFrameRates returns null and isResolutionSupported returns false.
   */
  public final String cameraId;
  public final boolean frontCamera;
  /**
   * Stays null when there is no CameraManager or access fails. outputSizes is then null, and no
   * resolution is supported.
   */
  public CameraCharacteristics characteristics;
  public final Size[] outputSizes;

  /**
   * The only heights recorded in widthByHeight and so the only ones supportsResolution can
   * confirm.
   */
  public final static int[] resolutions = new int[]{720, 1080, 2160};
  public final SharedPreferences prefs;

  /**
   * Maps a height to the widest width offered at it. For example, sizes 1440x1080 and 1920x1080
   * give 1080 mapped to 1920.
   */
  public final Map<Integer, Integer> widthByHeight;

  public CameraCapabilities(final Context context, final String cameraId, final boolean frontCamera) {
    this.prefs = context.getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE);
    this.cameraId = cameraId;
    this.frontCamera = frontCamera;

    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    if (manager != null) {
      try {
        characteristics = manager.getCameraCharacteristics(cameraId);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }

    // A null at any step leaves outputSizes null and widthByHeight empty.
    final StreamConfigurationMap scalerConfigs = characteristics != null
            ? characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) : null;

    this.outputSizes = scalerConfigs != null ? scalerConfigs.getOutputSizes(MediaRecorder.class) : null;

    this.widthByHeight = new HashMap<>();
    if (outputSizes != null && outputSizes.length > 0) {
      for (Size s: outputSizes) {
        // The debug line reads as height x width = pixel count.
        String str = String.format(Locale.ENGLISH,"%d x %d = %d", s.getHeight(), s.getWidth(), (s.getHeight() * s.getWidth()));
        Logs.logger.debug("SettingsData", str);
        for (int r: resolutions) {
          if (s.getHeight() == r) {
            Integer currentWidth = widthByHeight.get(r);
            // A larger width replaces the stored one, so the order of outputSizes does not matter.
            if (currentWidth==null || currentWidth < s.getWidth()) {
              this.widthByHeight.put(r, s.getWidth());
            }
          }
        }
      }
    }
  }

  public boolean isResolutionSupported(final Resolution resolution) {
    return cameraId != null && characteristics != null
            &&  supportsResolution(resolution);
  }

  public int[] getUltraHdFrameRates() {
    return getFrameRates(Resolution.ULTRA_HD.getResolution(), cameraId);
  }

  public int[] getFullHdFrameRates() {
    return getFrameRates(Resolution.FULL_HD.getResolution(), cameraId);
  }

  public int[] getHdFrameRates() {
    return getFrameRates(Resolution.HD.getResolution(), cameraId);
  }

  /**
   * Probes mono 16-bit PCM. A positive minimum buffer size means the rate is usable, and error
   * codes are not positive. The result keeps the order 44100 then 48000 and can be empty.
   */
  public int[] getAudioSampleRates() {
    List<Integer> availableSampleRates = new ArrayList<>();
    int[] aSampleRates = new int[] { 44100, 48000 };

    for (int rate: aSampleRates) {
      final int buffSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (buffSize > 0) {
        availableSampleRates.add(rate);
      }
    }

    int[] rates = new int[availableSampleRates.size()];

    for (int i = 0; i < rates.length; i++) {
      rates[i] = availableSampleRates.get(i);
    }

    return rates;
  }

  /**
   * The candidates are in kbps and are multiplied by 1000, so 128 becomes 128000 bps. The sampling
   * rate is the stored audio quality value.
   */
  public int[] getAudioBitRates() {
    List<Integer> availableBitRates = new ArrayList<>();
    int[] aBitRates = new int[] { 96, 128, 256 };

    // One recorder is reused. reset() after each attempt returns it to its initial state so the
    // setters can run again; it is released after the last.
    final MediaRecorder recorder = new MediaRecorder();

    for (int rate: aBitRates) {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      // Output goes nowhere because the recorder is only prepared, never started.
      recorder.setOutputFile("/dev/null");
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioEncodingBitRate(rate * 1000);
      recorder.setAudioSamplingRate(getAudioQuality());
      // Only an IOException from prepare marks a rate as unsupported.
      try {
        recorder.prepare();
        availableBitRates.add(rate);
      } catch(IOException e) {
        // Recorder doesn't support this bitrate/format
      }
      recorder.reset();
    }
    recorder.release();

    int[] rates = new int[availableBitRates.size()];

    for (int i = 0; i < rates.length; i++) {
      rates[i] = availableBitRates.get(i);
    }

    return rates;
  }


  /**
   * Apart from the null check, cameraId is unused and the field characteristics is read. The upper
   * bound of each range is kept in list order, with duplicates. For example, ranges [15,30],
   * [30,30] and [60,60] at 2160 give {30, 30}.
   */
  public final int[] getFrameRates(int resolution, final String cameraId) {
    if (cameraId == null) return null;

    List<Range<Integer>> fpsList = AppHelpers.videoFpsRanges(characteristics);
     List<Integer> rangeList = new ArrayList<>();
      for(int i = 0; i < fpsList.size(); i++) {
        int upper = fpsList.get(i).getUpper();
        // True only for Ultra HD with an upper bound of 60. At 1080 that 60 is kept.
        boolean s4K = resolution == Resolution.ULTRA_HD.getResolution() && upper == 60;
        if(!s4K) {
          //Don't add 60 fps option for 4K
          rangeList.add(fpsList.get(i).getUpper());
        }
      }

      int[] fpsRange = new int[rangeList.size()];

      for (int i = 0; i < fpsRange.length; i++) {
          fpsRange[i] = rangeList.get(i);
      }
      return fpsRange;
  }

  /**
   * Front and back cameras use separate keys. The value is 0 when nothing is stored.
   */
  public int getVideoFps() {
    if (frontCamera) {
      return prefs.getInt("current_video_front_fps_key", 0);
    }
    return prefs.getInt("current_video_fps_key", 0);
  }

  /**
   * Both audio getters return 0 when the key is absent.
   */
  public int getAudioQuality() {
    return prefs.getInt("current_audio_quality", 0);
  }

  public int getAudioFormat() {
    return prefs.getInt("current_audio_format", 0);
  }

  /**
   * Returns true when any stored height equals the requested one, so heights outside resolutions
   * always give false.
   */
  public boolean supportsResolution(Resolution resolution) {
    if (outputSizes != null && outputSizes.length > 0) {
      for (Integer height: widthByHeight.keySet()) {
        String str = String.format(Locale.ENGLISH,"supported: %d x %d", height, widthByHeight.get(height));
        Logs.logger.debug("SettingsData", str);

        if (height == resolution.getResolution()) {
          return true;
        }
      }
    }
    return false;
  }


}
