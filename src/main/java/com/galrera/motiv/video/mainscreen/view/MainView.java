/*
 * Shows the camera screen and forwards the user's input to the presenter, which it reaches by
 * casting its listener to MainScreenPresenter. initViews binds every child view by id and wires
 * its click, seek and gesture listeners; each of these calls back into the presenter or its
 * recorder. The TextureView's surface callbacks store the preview surface and size and tell the
 * recorder when a preview can start. Nearly every display method wraps its change in ui(), so it
 * runs at once on the main thread or is posted there. Delayed hides and refreshes share one
 * main-thread handler, which onStop, onDestroy and cancelHideTimer empty.
 */
package com.galrera.motiv.video.mainscreen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.camera.presenter.MainScreenPresenter;
import app.camera.ui.DelayedFadeRunnable;
import app.camera.ui.ExitDialogListener;
import app.camera.ui.FadeOutRunnable;
import app.camera.ui.LayoutListener;
import app.camera.ui.MainViewControl;
import app.camera.ui.PermissionAdapter;
import app.camera.ui.RecordClickListener;
import app.camera.ui.VisibilityRunnable;
import app.camera.ui.WaveformController;
import app.motion.sensor.PermissionChecker;
import app.ui.meter.LevelMeterBar;
import app.ui.meter.LevelMeterController;

import com.galrera.motiv.video.R;

import java.util.Locale;

/**
 * The main camera screen: the preview, the overlays and the controls that MainViewControl names.
 * Calls may come from timer and camera threads; every change to a view runs on the main thread.
 */
public class MainView extends FrameLayout implements MainViewControl, TextureView.SurfaceTextureListener {

    public AppCompatActivity activity;
    /**
     * Set through setListener. screen() casts it to MainScreenPresenter, so every listener given
     * here has to be of that class.
     */
    public MainViewControl.Listener presenter;
    public FocusCrosshair focusCrosshair;
    public View midpointView;
    /**
     * This is the nested MainView.CameraState, which holds only a focus string, not the camera
     * package's state class.
     */
    public CameraState cameraState = new CameraState();
    public String focusPosition;

    public TextureView textureView;
    /**
     * Kept from onSurfaceTextureAvailable until onSurfaceTextureDestroyed. While it is null,
     * getPreviewSurface returns null and showPreview does not start the camera.
     */
    public SurfaceTexture surfaceTexture;
    /**
     * Created lazily by getPreviewSurface and reset to null whenever the texture changes, so it
     * always wraps the current texture.
     */
    public Surface previewSurface;
    public int previewWidth;
    public int previewHeight;
    public View topBar;
    public View bottomPanel;
    public View devicePanel;
    public View zoomBar;
    public Button recordButton;
    public Button settingsButton;
    public Button switchCameraButton;
    public Button flashButton;
    public Button overlayButton;
    public Button resolutionButton;
    public Button fpsButton;
    public Button lensButton;
    public Button micSetupButton;
    public ImageView galleryButton;
    public Button libraryButton;
    public SeekBar zoomSeekBar;
    public SeekBar exposureSeekBar;
    public TextView zoomText;
    public TextView lockText;
    public TextView recTimeText;
    public TextView batteryText;
    public TextView storageText;
    public TextView statusText;
    public TextView deviceNameText;
    public TextView channelsText;
    public TextView sampleRateText;
    public TextView audioEncoderText;
    public TextView gainText;
    public TextView monitorText;
    public TextView monitorMixText;
    public TextView modeText;
    public WaveformView waveformView;
    public WaveformController waveformController;
    public LevelMeterBar levelMeter;
    public LevelMeterController levelMeterController;
    public AlertDialog dialog;
    public TutorialCards tutorialCards;
    /**
     * Set by setThumbnail and cleared by clearThumbnail. The gallery button opens the player only
     * while it is non-null.
     */
    public String thumbnailPath;
    /**
     * minZoom and maxZoom are the ends of the zoom slider and the clamp for pinch zoom. Both start
     * at 1, so there is no slider movement until updateZoomBar or the setters widen the range.
     */
    public float minZoom = 1f;
    public float maxZoom = 1f;
    /**
     * Read by dispatchDraw on each draw: GRID draws thirds, LEVEL draws a rotated horizon line,
     * and NONE draws nothing extra.
     */
    public GridMode gridMode = GridMode.NONE;
    public float levelAngle;
    /**
     * Degrees the phone is turned. refreshOrientation treats a negative value as 0.
     */
    public int orientation;
    public final Paint overlayPaint = new Paint();
    /**
     * Bound to the main looper, so everything posted here touches views safely. Every delayed
     * hide, countdown and camera refresh goes through this one queue, and
     * removeCallbacksAndMessages(null) drops all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // This one paint, 2 px wide in the overlay colour, draws both the grid lines and the level
        // line.
        overlayPaint.setColor(ContextCompat.getColor(context, R.color.color_main_overlay));
        overlayPaint.setStrokeWidth(2f);
    }

    /**
     * Runs the change at once on the main thread, else posts it there.
     */
    public final void ui(Runnable change) {
        // On the main thread the change runs synchronously, so a caller sees it at once. From any
        // other thread it is queued and runs later, in the order posted. The same holds for ui()
        // calls nested inside a change, which therefore also run immediately.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            change.run();
        } else {
            handler.post(change);
        }
    }

    public final MainScreenPresenter screen() {
        // A null presenter gives null here, and callers then dereference it. Most callers only run
        // after setListener.
        return (MainScreenPresenter) presenter;
    }

    public static void setShown(View view, boolean shown) {
        // A null view is skipped. GONE also frees the view's layout space, unlike INVISIBLE.
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public final void showStatus(final int text) {
        // statusText is a single slot shared by every status message, so the latest call replaces
        // whatever text was shown.
        ui(() -> {
            statusText.setText(text);
            statusText.setVisibility(View.VISIBLE);
        });
    }

    public final void hideStatus() {
        ui(() -> statusText.setVisibility(View.GONE));
    }

    /**
     * Fades a view in over 300 ms.
     */
    public void fadeInView(View view) {
        // Animates alpha from its current value to 1. A view already at full alpha shows no
        // visible fade.
        view.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Keeps the crosshair's last centre, published by LayoutListener as "x&y".
     */
    public static void postCameraState(MainView view, CameraState state) {
        // Copies only the string. The state object itself is not kept.
        view.focusPosition = state.focusState;
    }

    @Override
    public void initViews() {
        // Has to run after the layout is inflated and before any other method here, because almost
        // every method dereferences the fields bound below without null checks.
        textureView = findViewById(R.id.preview_texture);
        textureView.setSurfaceTextureListener(this);
        midpointView = findViewById(R.id.level_midpoint);
        focusCrosshair = findViewById(R.id.focus_crosshair);
        topBar = findViewById(R.id.top_bar);
        bottomPanel = findViewById(R.id.bottom_panel);
        devicePanel = findViewById(R.id.device_panel);
        zoomBar = findViewById(R.id.zoom_bar);
        recordButton = findViewById(R.id.btn_record);
        settingsButton = findViewById(R.id.btn_settings);
        switchCameraButton = findViewById(R.id.btn_switch_camera);
        flashButton = findViewById(R.id.btn_flash);
        overlayButton = findViewById(R.id.btn_overlay);
        resolutionButton = findViewById(R.id.btn_resolution);
        fpsButton = findViewById(R.id.btn_fps);
        lensButton = findViewById(R.id.btn_lens);
        micSetupButton = findViewById(R.id.btn_mic_setup);
        galleryButton = findViewById(R.id.btn_gallery);
        libraryButton = findViewById(R.id.btn_library);
        zoomSeekBar = findViewById(R.id.seek_zoom);
        exposureSeekBar = findViewById(R.id.seek_exposure);
        zoomText = findViewById(R.id.txt_zoom);
        lockText = findViewById(R.id.txt_lock);
        recTimeText = findViewById(R.id.txt_rec_time);
        batteryText = findViewById(R.id.txt_battery);
        storageText = findViewById(R.id.txt_storage);
        statusText = findViewById(R.id.txt_status);
        deviceNameText = findViewById(R.id.txt_device_name);
        channelsText = findViewById(R.id.txt_channels);
        sampleRateText = findViewById(R.id.txt_sample_rate);
        audioEncoderText = findViewById(R.id.txt_audio_encoder);
        gainText = findViewById(R.id.txt_gain);
        monitorText = findViewById(R.id.txt_monitor);
        monitorMixText = findViewById(R.id.txt_monitor_mix);
        modeText = findViewById(R.id.txt_mode);
        waveformView = findViewById(R.id.waveform);
        waveformController = new WaveformController(waveformView);
        levelMeter = findViewById(R.id.level_meter);
        // The level meter controller also drives the overload LED found by its own id.
        levelMeterController = new LevelMeterController(levelMeter, findViewById(R.id.main_overload_led));

        // Registers a layout listener on the crosshair's tree observer.
        focusCrosshair.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        lensButton.setOnClickListener(new RecordClickListener(this));
        recordButton.setOnClickListener(v -> {
            MainScreenPresenter screen = screen();
            // The presenter's recording flag, not the button's selected state, decides whether a
            // tap starts or stops recording.
            if (screen.isRecordingActive()) {
                screen.stopRecording();
            } else {
                screen.startRecording();
            }
        });
        // The recorder is read at click time, so settings open for whichever camera is current.
        settingsButton.setOnClickListener(v -> screen().uiListener.openSettings(
                screen().recorder.getCameraId(), screen().recorder.isFrontCamera()));
        micSetupButton.setOnClickListener(v -> screen().uiListener.openMicSetup());
        galleryButton.setOnClickListener(v -> {
            // Before any thumbnail has been set, or after clearThumbnail, a tap does nothing.
            if (thumbnailPath != null) {
                screen().uiListener.openPlayer(thumbnailPath);
            }
        });
        libraryButton.setOnClickListener(v -> {
            if (activity != null) {
                // The library screen is started by its class name string. Nothing happens until
                // setActivity has run.
                activity.startActivity(new Intent().setClassName(activity,
                        "com.galrera.motiv.video.videolibrary.view.VideoLibraryActivity"));
            }
        });
        switchCameraButton.setOnClickListener(v -> {
            // The presenter's state is reset before the recorder prepares again.
            screen().resetState();
            screen().recorder.prepare();
        });
        flashButton.setOnClickListener(v -> {
            screen().toggleFlash();
            // The selected state is read back from the presenter after the toggle, so the button
            // follows the presenter even if the toggle did not change anything.
            flashButton.setSelected(screen().isFlashEnabled());
        });
        overlayButton.setOnClickListener(v -> {
            MainScreenPresenter.SensorStateHolder holder = screen().sensorState;
            // The click is delegated to whatever state object the holder currently has, which
            // receives its holder.
            holder.state.apply(holder);
        });
        resolutionButton.setOnClickListener(v -> screen().applyResolution());
        fpsButton.setOnClickListener(v -> screen().applyFps());
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Linear map of the slider onto the zoom range. For example, with min 1, max
                    // 5, a bar max of 100 and progress 50, the zoom is 1 + 4 * 50 / 100 = 3. Only
                    // user drags set zoom, so setProgress from onZoomChanged does not loop back.
                    screen().recorder.setZoom(minZoom + (maxZoom - minZoom) * progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    MainScreenPresenter screen = screen();
                    int min = screen.getMinExposure();
                    int max = screen.getMaxExposure();
                    // 0-100 onto the camera's compensation range, e.g. 75 of -12..12 gives 6.
                    screen.exposureValue = Math.round(min + (max - min) * progress / 100f);
                    // The value is stored on the presenter before it is sent, so the presenter
                    // keeps the last compensation the user chose.
                    screen.recorder.setExposureCompensation(screen.exposureValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report single taps and long
                // presses.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps that the presenter reports as too soon are ignored entirely. Otherwise the
                // crosshair moves before the presenter is told, so the user sees a response at
                // once.
                if (!screen().isTooSoon()) {
                    moveFocusCrosshair(e.getX(), e.getY());
                    screen().handleTouchEvent(Listener.TapType.SINGLETAP, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses are not gated by isTooSoon.
                screen().handleTouchEvent(Listener.TapType.LONGTAP, e.getX(), e.getY());
            }
        });
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch zoom scales the current level and then clamps it. For example, zoom 2 with
                // a scale factor of 1.5 gives 3, which a max of 2.5 clamps to 2.5.
                float zoom = screen().recorder.getZoomLevel() * detector.getScaleFactor();
                screen().recorder.setZoom(Math.max(minZoom, Math.min(maxZoom, zoom)));
                return true;
            }
        });
        textureView.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            // While a pinch is in progress its events are kept from the tap detector, so a pinch
            // does not also move focus.
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(event);
            }
            // Every touch on the preview is consumed here.
            return true;
        });
    }

    // ---- preview surface -------------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        // A new texture makes any earlier Surface stale, so it is dropped and rebuilt on demand.
        previewSurface = null;
        previewWidth = width;
        previewHeight = height;
        // Without a presenter only the surface and size are stored. showPreview can start the
        // camera later from them.
        if (presenter != null) {
            screen().recorder.setPreviewSize(width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        // Size changes go to the recorder as a video size, not a preview size.
        screen().recorder.setVideoSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceTexture = null;
        previewSurface = null;
        // Returning true lets the TextureView release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public Object getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public Object getPreviewSurface() {
        if (previewSurface == null && surfaceTexture != null) {
            // Creates the Surface once per texture and then reuses it on later calls.
            previewSurface = new Surface(surfaceTexture);
        }
        return previewSurface;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public int getViewWidth() {
        // Before layout the view's width is 0, so the stored preview width stands in.
        // getViewHeight does the same for the height.
        return textureView.getWidth() > 0 ? textureView.getWidth() : previewWidth;
    }

    @Override
    public int getViewHeight() {
        return textureView.getHeight() > 0 ? textureView.getHeight() : previewHeight;
    }

    @Override
    public void setPreviewSize(final int width, final int height) {
        ui(() -> {
            // The texture view's layout size is set to the given pixels; the parent lays it out
            // again.
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            params.width = width;
            params.height = height;
            textureView.setLayoutParams(params);
        });
    }

    @Override
    public void setTransform(final float[] transformMatrix) {
        ui(() -> {
            Matrix matrix = new Matrix();
            // setValues reads nine floats as a row-major 3x3 matrix, so the array must hold at
            // least nine values.
            matrix.setValues(transformMatrix);
            textureView.setTransform(matrix);
        });
    }

    /**
     * Opens the camera again when the preview surface is already there (after onStop the surface
     * stays, so no new availability callback comes).
     */
    @Override
    public void showPreview() {
        ui(() -> {
            setShown(textureView, true);
            // Without a texture the view is only made visible. The camera then starts from
            // onSurfaceTextureAvailable instead.
            if (surfaceTexture != null && presenter != null) {
                screen().recorder.setPreviewSize(previewWidth, previewHeight);
            }
        });
    }

    @Override
    public void ensurePreview() {
        ui(() -> setShown(textureView, true));
    }

    @Override
    public void fadePreviewIn() {
        ui(() -> {
            // Alpha is set to 0 first so that fadeInView always animates from transparent.
            textureView.setAlpha(0f);
            fadeInView(textureView);
        });
    }

    @Override
    public void clearPreview() {
        // An identity matrix removes any scaling or rotation set by setTransform.
        ui(() -> textureView.setTransform(new Matrix()));
    }

    @Override
    public void scheduleCameraRefresh(long delay) {
        // The delay is in milliseconds. The post is dropped if onStop, onDestroy or
        // cancelHideTimer empties the handler first.
        handler.postDelayed(this::showPreview, delay);
    }

    // ---- overlays ----------------------------------------------------------------------------

    @Override
    public void onGridModeChanged(final GridMode mode) {
        ui(() -> {
            gridMode = mode;
            // The runnable is posted to this view, so it runs after the current message. Its flag
            // is false only in LEVEL mode.
            post(new VisibilityRunnable(this, mode != GridMode.LEVEL));
            overlayButton.setSelected(mode != GridMode.NONE);
            // Redraws so that dispatchDraw picks up the new mode.
            invalidate();
        });
    }

    @Override
    public void updateLevelIndicator(final float level) {
        ui(() -> {
            levelAngle = level;
            invalidate();
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so its lines sit on top of the preview.
        super.dispatchDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (gridMode == GridMode.GRID) {
            // Two vertical and two horizontal lines at the thirds. On a 1080 px wide view, for
            // example, the vertical lines fall at x = 360 and 720.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, overlayPaint);
                canvas.drawLine(0, h * i / 3f, w, h * i / 3f, overlayPaint);
            }
        } else if (gridMode == GridMode.LEVEL) {
            canvas.save();
            // The canvas turns against the level angle around the centre, and a line spanning the
            // middle half of the width is drawn. For example, levelAngle 10 draws it tilted by -10
            // degrees. restore() undoes the rotation for later drawing.
            canvas.rotate(-levelAngle, w / 2f, h / 2f);
            canvas.drawLine(w / 4f, h / 2f, w * 3 / 4f, h / 2f, overlayPaint);
            canvas.restore();
        }
    }

    @Override
    public void showOverlay(View view) {
        // The view is added centred with a fixed width from resources. This does not go through
        // ui(), so it has to be called on the main thread like any other change to the view tree.
        LayoutParams params = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.main_volume_width),
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(view, params);
    }

    @Override
    public void showFocusCrosshair(final SwipeGesture gesture) {
        ui(() -> {
            switch (gesture) {
                case VISIBLE:
                    fadeInView(focusCrosshair);
                    break;
                case HIDE:
                    focusCrosshair.setAlpha(0f);
                    break;
                case BLINK:
                    // BLINK posts a fade-out now and another runnable 300 ms later, which matches
                    // the length of fadeInView.
                    post(new FadeOutRunnable(this));
                    postDelayed(new DelayedFadeRunnable(this), 300);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void moveFocusCrosshair(final float x, final float y) {
        ui(() -> {
            // Offsets by half the crosshair's size so that its centre lands on the touch point.
            // For example, a touch at x 500 on a 100 px wide crosshair gives setX(450).
            focusCrosshair.setX(x - focusCrosshair.getWidth() / 2f);
            focusCrosshair.setY(y - focusCrosshair.getHeight() / 2f);
            focusCrosshair.setAlpha(1f);
        });
    }

    @Override
    public void resetFocusCrosshair() {
        ui(() -> {
            // Centres the crosshair in its parent and hides it. It stays hidden until a tap or a
            // VISIBLE gesture.
            focusCrosshair.resetPosition();
            focusCrosshair.setAlpha(0f);
        });
    }

    @Override
    public void setFocusEnabled(final boolean enabled) {
        ui(() -> textureView.setEnabled(enabled));
    }

    @Override
    public void setAfAeLockVisible(final boolean visible) {
        ui(() -> {
            setShown(lockText, visible);
            // The exposure bar is enabled exactly while the lock label is shown.
            exposureSeekBar.setEnabled(visible);
        });
    }

    @Override
    public void hideAfAeLock() {
        setAfAeLockVisible(false);
    }

    @Override
    public void setOrientation(final int degrees) {
        ui(() -> {
            orientation = degrees;
            refreshOrientation();
        });
    }

    /**
     * Turns the icons against the phone's rotation while the screen stays in portrait.
     */
    @Override
    public void refreshOrientation() {
        ui(() -> {
            // The icons turn opposite to the phone. For example, orientation 90 gives rotation
            // -90, and any negative orientation leaves them upright.
            float rotation = orientation < 0 ? 0 : -orientation;
            View[] icons = {settingsButton, flashButton, overlayButton, resolutionButton, fpsButton,
                    lensButton, micSetupButton, galleryButton, libraryButton, recordButton, switchCameraButton};
            for (View icon : icons) {
                icon.setRotation(rotation);
            }
        });
    }

    @Override
    public void lockOrientation() {
        // Orientation 0 turns every icon back upright.
        setOrientation(0);
    }

    // ---- camera settings ---------------------------------------------------------------------

    @Override
    public void setResolution(final int resolution) {
        // Locale.US keeps digits ASCII whatever the device locale is. The same applies to the
        // other formatted labels.
        ui(() -> resolutionButton.setText(String.format(Locale.US,
                getResources().getString(R.string.main_resolution_format), resolution)));
    }

    @Override
    public void setFps(final int fps) {
        ui(() -> fpsButton.setText(String.format(Locale.US,
                getResources().getString(R.string.main_fps_format), fps)));
    }

    @Override
    public void setFlashEnabled(final boolean enabled) {
        ui(() -> flashButton.setEnabled(enabled));
    }

    @Override
    public void setZoomAvailable(final boolean available) {
        ui(() -> setShown(zoomBar, available));
    }

    @Override
    public void setDefaultZoomLevel(float defaultZoomLevel) {
        // The default zoom level becomes the bottom of the slider and of the pinch clamp.
        minZoom = defaultZoomLevel;
    }

    @Override
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void onZoomChanged(final float zoomLevel) {
        ui(() -> {
            zoomText.setText(String.format(Locale.US, getResources().getString(R.string.main_zoom_format), zoomLevel));
            // The guard avoids dividing by zero when the range is empty. For example, min 1, max
            // 5, zoom 3 and a bar max of 100 give progress 50.
            if (maxZoom > minZoom) {
                zoomSeekBar.setProgress(Math.round((zoomLevel - minZoom) / (maxZoom - minZoom) * zoomSeekBar.getMax()));
            }
        });
    }

    @Override
    public void updateZoomBar() {
        if (presenter != null) {
            MainScreenPresenter screen = screen();
            minZoom = screen.recorder.getMinZoom();
            // Keeps maxZoom at or above minZoom even if the recorder reports a smaller maximum, so
            // the range is never inverted.
            maxZoom = Math.max(minZoom, screen.recorder.getMaxZoom());
            // Refreshes the label and the slider position for the new range.
            onZoomChanged(screen.recorder.getZoomLevel());
        }
    }

    @Override
    public void setSeekbarExpoProgress(final int progress) {
        ui(() -> exposureSeekBar.setProgress(progress));
    }

    @Override
    public void setSeekbarEnabled(final boolean enabled) {
        ui(() -> exposureSeekBar.setEnabled(enabled));
    }

    @Override
    public void hideExposureBar() {
        ui(() -> setShown(exposureSeekBar, false));
    }

    @Override
    public void showChangeLens() {
        ui(() -> setShown(lensButton, true));
    }

    @Override
    public void hideLensType() {
        ui(() -> setShown(lensButton, false));
    }

    @Override
    public void toggleLensType() {
        ui(() -> lensButton.setSelected(!lensButton.isSelected()));
    }

    @Override
    public void setWideAngleLabel() {
        ui(() -> lensButton.setSelected(true));
    }

    @Override
    public void showWideAngleControls() {
        ui(() -> {
            setShown(lensButton, true);
            lensButton.setSelected(false);
        });
    }

    @Override
    public void showNormalControls() {
        ui(() -> lensButton.setSelected(MainScreenPresenter.wideAngleActive));
    }

    // ---- recording -----------------------------------------------------------------------------

    @Override
    public void setRecTime(final long recTime) {
        ui(() -> {
            // Milliseconds become HH:MM:SS. For example, 3725000 ms is 3725 s, shown as 01:02:05.
            // Hours do not wrap at 24.
            long seconds = recTime / 1000;
            recTimeText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, (seconds / 60) % 60, seconds % 60));
        });
    }

    @Override
    public void showRecordingTimer() {
        ui(() -> setShown(recTimeText, true));
    }

    @Override
    public void hideRecordingTimer() {
        ui(() -> setShown(recTimeText, false));
    }

    @Override
    public void showStopButton() {
        ui(() -> {
            recordButton.setSelected(true);
            recordButton.setText(R.string.main_stop);
            // During recording the camera cannot be switched and settings, gallery and library are
            // disabled. hideStopButton undoes each of these.
            setShown(switchCameraButton, false);
            settingsButton.setEnabled(false);
            galleryButton.setEnabled(false);
            libraryButton.setEnabled(false);
        });
    }

    @Override
    public void hideStopButton() {
        ui(() -> {
            recordButton.setSelected(false);
            recordButton.setText(R.string.main_record);
            setShown(switchCameraButton, true);
            settingsButton.setEnabled(true);
            galleryButton.setEnabled(true);
            libraryButton.setEnabled(true);
        });
    }

    @Override
    public void refreshRecordButton() {
        ui(() -> {
            // The presenter's flag decides the state; with no presenter the button shows record.
            boolean recording = presenter != null && screen().isRecordingActive();
            recordButton.setSelected(recording);
            recordButton.setText(recording ? R.string.main_stop : R.string.main_record);
        });
    }

    @Override
    public void showRecordingUi() {
        // The timer is shown first, then the stop button. Both are separate ui() posts that run in
        // this order.
        showRecordingTimer();
        showStopButton();
    }

    @Override
    public void resetRecordingState() {
        setRecTime(0);
        hideStopButton();
    }

    @Override
    public void showStopUi() {
        hideStopButton();
        hideProgressIndicator();
    }

    @Override
    public void showStartState() {
        showStatus(R.string.main_please_wait);
    }

    @Override
    public void showSaveIndicator() {
        showStatus(R.string.main_saving);
    }

    @Override
    public void showStopping() {
        showStatus(R.string.main_stopping);
    }

    @Override
    public void showProgressIndicator() {
        showStatus(R.string.main_please_wait);
    }

    @Override
    public void hideProgressIndicator() {
        hideStatus();
    }

    @Override
    public void resetStatus() {
        hideStatus();
    }

    @Override
    public void showFailure() {
        showStatus(R.string.main_recording_failed);
    }

    @Override
    public void showCaptureConfigError() {
        showStatus(R.string.main_camera_error);
    }

    @Override
    public void showStorageWarning() {
        showStatus(R.string.main_storage_warning);
    }

    @Override
    public void showInsufficientStorage() {
        showStatus(R.string.main_insufficient_storage);
    }

    @Override
    public void showAirplaneWarning() {
        showStatus(R.string.main_airplane_warning);
    }

    @Override
    public void dismissAirplaneWarning() {
        hideStatus();
    }

    @Override
    public void showZoomHint() {
        showStatus(R.string.main_zoom_hint);
        // Two seconds later whatever status is showing is hidden, even if another message has
        // replaced the hint by then.
        handler.postDelayed(this::hideStatus, 2000);
    }

    @Override
    public void showRotationHint() {
        showStatus(R.string.main_rotation_hint);
    }

    @Override
    public void showCountdown(final long millis) {
        ui(() -> {
            statusText.setText(String.format(Locale.US,
                    getResources().getString(R.string.main_countdown_format), (millis + 999) / 1000));
            statusText.setVisibility(View.VISIBLE);
        });
        handler.postDelayed(this::hideStatus, millis);
    }

    @Override
    public void keepScreenOn() {
        ui(() -> setKeepScreenOn(true));
    }

    @Override
    public void clearKeepScreenOn() {
        ui(() -> setKeepScreenOn(false));
    }

    // ---- gallery -------------------------------------------------------------------------------

    @Override
    public void setThumbnail(final String path) {
        ui(() -> {
            thumbnailPath = path;
            Bitmap bitmap = null;
            try {
                // The thumbnail is decoded inside the ui() change, on the main thread.
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (RuntimeException e) {
                // A file the decoder cannot read keeps the placeholder.
            }
            if (bitmap != null) {
                galleryButton.setImageBitmap(bitmap);
            } else {
                galleryButton.setImageResource(R.drawable.main_thumbnail_placeholder);
            }
            galleryButton.setContentDescription(path);
            // Already on the main thread here, so the nested ui() enables the button at once.
            enableGallery();
        });
    }

    @Override
    public void clearThumbnail() {
        ui(() -> {
            // Clearing the path also turns the gallery click into a no-op.
            thumbnailPath = null;
            galleryButton.setImageResource(R.drawable.main_thumbnail_placeholder);
            galleryButton.setContentDescription(getResources().getString(R.string.main_gallery));
        });
    }

    @Override
    public void enableGallery() {
        ui(() -> galleryButton.setEnabled(true));
    }

    // ---- battery, storage ------------------------------------------------------------------

    @Override
    public void updateBattery(final int status, final boolean isCharging) {
        // The charging state only picks which format string wraps the same battery value.
        ui(() -> batteryText.setText(String.format(Locale.US, getResources().getString(
                isCharging ? R.string.main_battery_charging_format : R.string.main_battery_format), status)));
    }

    @Override
    public void showBatteryText() {
        ui(() -> setShown(batteryText, true));
    }

    @Override
    public void setStoragePercent(final int percent) {
        ui(() -> storageText.setText(String.format(Locale.US,
                getResources().getString(R.string.main_storage_format), percent)));
    }

    @Override
    public void showStoragePercent() {
        ui(() -> setShown(storageText, true));
    }

    // ---- audio device --------------------------------------------------------------------------

    @Override
    public void setSampleRate(final int sampleRate) {
        ui(() -> sampleRateText.setText(String.format(Locale.US,
                getResources().getString(R.string.main_sample_rate_format), sampleRate)));
    }

    @Override
    public void setAudioEncoder(final String audioEncoder) {
        ui(() -> audioEncoderText.setText(String.format(Locale.US,
                getResources().getString(R.string.main_audio_encoder_format), audioEncoder)));
    }

    @Override
    public void setDeviceName(final String deviceName) {
        ui(() -> deviceNameText.setText(deviceName));
    }

    @Override
    public void forwardDeviceName(String deviceName) {
        setDeviceName(deviceName);
    }

    @Override
    public void setModeLabel(final String mode) {
        ui(() -> {
            modeText.setText(mode);
            setShown(modeText, true);
        });
    }

    @Override
    public void showMonoChannel() {
        ui(() -> channelsText.setText(R.string.main_mono));
    }

    @Override
    public void showStereoChannel() {
        ui(() -> channelsText.setText(R.string.main_stereo));
    }

    @Override
    public void setGain(final float gain) {
        ui(() -> gainText.setText(String.format(Locale.US, getResources().getString(R.string.main_gain_format), gain)));
    }

    @Override
    public void updateGainProgress(int progress) {
        // The int progress is shown as the gain value itself, with no scaling.
        setGain(progress);
    }

    @Override
    public void showGainControls() {
        ui(() -> setShown(gainText, true));
    }

    @Override
    public void hideGainControls() {
        ui(() -> setShown(gainText, false));
    }

    @Override
    public void hideGainOverlay() {
        hideGainControls();
    }

    @Override
    public void scheduleHideGainOverlay() {
        // The gain label hides after three seconds unless the handler is emptied first.
        handler.postDelayed(this::hideGainOverlay, 3000);
    }

    @Override
    public void cancelHideTimer() {
        // This removes every pending post on the shared handler, not only the gain hide. Pending
        // status hides, countdown hides and scheduled camera refreshes are dropped too.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void lockGainControls() {
        ui(() -> gainText.setEnabled(false));
    }

    @Override
    public void unlockGainControls() {
        ui(() -> gainText.setEnabled(true));
    }

    @Override
    public void disableGainSeekBar() {
        lockGainControls();
    }

    @Override
    public void enableGainSeekBar() {
        unlockGainControls();
    }

    @Override
    public void setMonitorMix(final int monitorMixMode) {
        ui(() -> monitorMixText.setText(String.format(Locale.US,
                getResources().getString(R.string.main_monitor_mix_format), monitorMixMode)));
    }

    @Override
    public void showMonitorMix() {
        ui(() -> setShown(monitorMixText, true));
    }

    @Override
    public void hideMonitorMix() {
        ui(() -> setShown(monitorMixText, false));
    }

    @Override
    public void showMonitorOn() {
        ui(() -> {
            monitorText.setText(R.string.main_monitor_on);
            setShown(monitorText, true);
        });
    }

    @Override
    public void showMonitorOff() {
        ui(() -> {
            monitorText.setText(R.string.main_monitor_off);
            setShown(monitorText, true);
        });
    }

    @Override
    public void hideMonitorControls() {
        ui(() -> {
            setShown(monitorText, false);
            setShown(monitorMixText, false);
        });
    }

    @Override
    public void showInputMonitor() {
        showMonitorOn();
    }

    @Override
    public void hideInputMonitor() {
        showMonitorOff();
    }

    @Override
    public boolean isInputMonitorShown() {
        // Reads the view's current text, so right after an off-thread showMonitorOn or
        // showMonitorOff that has not yet run, this still reports the old state.
        return monitorText.getVisibility() == View.VISIBLE
                && getResources().getString(R.string.main_monitor_on).contentEquals(monitorText.getText());
    }

    @Override
    public void toggleInputMonitorUi() {
        // The toggle decides from the displayed label, not from any stored flag.
        if (isInputMonitorShown()) {
            hideInputMonitor();
        } else {
            showInputMonitor();
        }
    }

    @Override
    public void showRecording() {
        // The device name label's selected state marks recording; showIdle clears it.
        ui(() -> deviceNameText.setSelected(true));
    }

    @Override
    public void showIdle() {
        ui(() -> deviceNameText.setSelected(false));
    }

    @Override
    public void showDeviceControls() {
        ui(() -> setShown(devicePanel, true));
    }

    @Override
    public void hideDeviceControls() {
        ui(() -> setShown(devicePanel, false));
    }

    @Override
    public void showMicSetup() {
        ui(() -> setShown(micSetupButton, true));
    }

    @Override
    public void hideMicSetup() {
        ui(() -> setShown(micSetupButton, false));
    }

    // ---- meters --------------------------------------------------------------------------------

    @Override
    public void setVuMeterPeak(final float peak) {
        // The controller receives each peak value and updates the bar from it.
        ui(() -> levelMeterController.onLevel(peak));
    }

    @Override
    public void resetVuMeter() {
        ui(() -> levelMeter.setProgress(0));
    }

    @Override
    public void showAudioLevelIndicator() {
        ui(() -> setShown(levelMeter, true));
    }

    @Override
    public void hideSecondaryIndicator() {
        ui(() -> setShown(levelMeter, false));
    }

    @Override
    public void updateWaveform(final float level, final double recTime) {
        ui(() -> {
            // Each level is smoothed through the first meter of the waveform controller before it
            // is added at the recording time.
            waveformView.addSamples(waveformController.meters[0].smooth(level), recTime);
            waveformView.invalidate();
        });
    }

    @Override
    public void showWaveform() {
        ui(() -> setShown(waveformView, true));
    }

    @Override
    public void hideWaveform() {
        ui(() -> setShown(waveformView, false));
    }

    @Override
    public void clearWaveform() {
        ui(() -> waveformView.reset());
    }

    // ---- screen states -----------------------------------------------------------------------

    @Override
    public void showMain() {
        ui(() -> {
            setShown(topBar, true);
            setShown(bottomPanel, true);
        });
    }

    @Override
    public void showControls() {
        showMain();
        ui(() -> {
            // Only the please-wait message is cleared. Any other status, such as a failure or
            // warning, stays visible.
            if (getResources().getString(R.string.main_please_wait).contentEquals(statusText.getText())) {
                statusText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void hideControls() {
        ui(() -> {
            setShown(topBar, false);
            setShown(bottomPanel, false);
        });
    }

    @Override
    public void updateControls() {
        if (presenter != null) {
            MainScreenPresenter screen = screen();
            ui(() -> {
                // The presenter and recorder are read inside the change, so the values used are
                // those current when it runs on the main thread.
                setShown(flashButton, screen.recorder.hasFlash());
                flashButton.setSelected(screen.isFlashEnabled());
                setShown(exposureSeekBar, screen.exposureSupported);
            });
        }
    }

    @Override
    public void enableControls() {
        ui(() -> devicePanel.setEnabled(true));
    }

    @Override
    public void disableControls() {
        ui(() -> devicePanel.setEnabled(false));
    }

    @Override
    public void showPreviewUi() {
        ui(() -> setShown(textureView, true));
    }

    @Override
    public void showFocusControls() {
        ui(() -> setShown(focusCrosshair, true));
    }

    @Override
    public void showIdleControls() {
        hideStopButton();
    }

    @Override
    public void showIdleState() {
        showIdle();
    }

    @Override
    public void showRecordingState() {
        showRecording();
    }

    @Override
    public void showReadyControls() {
        ui(() -> recordButton.setEnabled(true));
    }

    @Override
    public void showRecordingControls() {
        ui(() -> setShown(recordButton, true));
    }

    @Override
    public void showSessionControls() {
        ui(() -> {
            setShown(settingsButton, true);
            setShown(switchCameraButton, true);
            setShown(galleryButton, true);
        });
    }

    @Override
    public void showNormalLayout() {
        showMain();
    }

    @Override
    public void refreshLayout() {
        ui(this::requestLayout);
    }

    @Override
    public void showSettingsButton() {
        ui(() -> settingsButton.setEnabled(true));
    }

    @Override
    public void hideSettingsButton() {
        ui(() -> settingsButton.setEnabled(false));
    }

    @Override
    public void showSwitchCamera() {
        ui(() -> setShown(switchCameraButton, true));
    }

    @Override
    public void hideSwitchCamera() {
        ui(() -> setShown(switchCameraButton, false));
    }

    @Override
    public void resetControls() {
        // Resets the recording time and buttons, the crosshair and the level meter, each through
        // its own ui() change.
        resetRecordingState();
        resetFocusCrosshair();
        resetVuMeter();
    }

    @Override
    public void resetView() {
        resetControls();
        hideStatus();
    }

    // ---- dialogs -------------------------------------------------------------------------------

    @Override
    public void showPermissionDialog() {
        ui(() -> {
            // Running on the main thread, this nested dismiss takes effect at once, so the old
            // dialog is gone and dialog is null before the new one is built.
            dismissDialog();
            Context context = getContext();
            String[] titles = {context.getString(R.string.main_permission_camera),
                    context.getString(R.string.main_permission_microphone),
                    context.getString(R.string.main_permission_storage)};
            String[] descriptions = {context.getString(R.string.main_permission_camera_text),
                    context.getString(R.string.main_permission_microphone_text),
                    context.getString(R.string.main_permission_storage_text)};
            // Only the positive button leaves the dialog, because it cannot be cancelled. It asks
            // the presenter's permission checker to request whatever is still missing.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.main_permission_title)
                    .setAdapter(new PermissionAdapter(context, R.layout.permission_item, titles, descriptions), null)
                    .setCancelable(false)
                    .setPositiveButton(R.string.main_permission_grant, (d, which) ->
                            ((PermissionChecker) screen().permissionChecker).requestMissingPermissions())
                    .show();
        });
    }

    @Override
    public void dismissPermissionDialog() {
        dismissDialog();
    }

    /**
     * After "never ask again" only the app's settings page can grant the permissions.
     */
    @Override
    public void onPermissionDenied() {
        ui(() -> {
            dismissDialog();
            Context context = getContext();
            // The button opens this app's system details page, identified by a package URI.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.main_permission_settings_title)
                    .setMessage(R.string.main_permission_settings_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.main_permission_settings_button, (d, which) ->
                            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.getPackageName(), null))))
                    .show();
        });
    }

    @Override
    public void showExitDialog() {
        ui(() -> {
            dismissDialog();
            // Confirming goes to the exit listener built on this view, while No only cancels the
            // dialog.
            ExitDialogListener exit = new ExitDialogListener(this);
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.main_exit_title)
                    .setPositiveButton(R.string.main_exit_yes, exit)
                    .setNegativeButton(R.string.main_exit_no, (d, which) -> d.cancel())
                    .show();
        });
    }

    @Override
    public boolean isDialogShowing() {
        // Open tutorial cards count as a dialog too.
        return (dialog != null && dialog.isShowing()) || (tutorialCards != null && tutorialCards.isShowing());
    }

    @Override
    public void dismissDialog() {
        ui(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The reference is dropped whether or not the dialog was showing. The tutorial cards
            // are finished but their reference is kept.
            dialog = null;
            if (tutorialCards != null) {
                tutorialCards.finish();
            }
        });
    }

    @Override
    public void showTutorial() {
        ui(() -> {
            // A fresh set of cards is built for each showing.
            tutorialCards = new TutorialCards(this);
            tutorialCards.show();
        });
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    @Override
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setListener(Listener listener) {
        this.presenter = listener;
    }

    @Override
    public void onStop() {
        // Empties the shared handler, so no delayed hide or camera refresh fires after the screen
        // stops.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Dialogs are closed before the queue is emptied. The dismiss runs at once on the main
        // thread, or is itself posted and then removed by the next line.
        dismissDialog();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void clearViews() {
        dismissDialog();
        // Detaching the listener stops further surface callbacks from reaching the recorder
        // through this view.
        textureView.setSurfaceTextureListener(null);
    }

    /**
     * The crosshair drawn where the camera focuses; it starts at the centre of its parent.
     */
    public static class FocusCrosshair extends View {

        public FocusCrosshair(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void resetPosition() {
            // The parent's size is used, so the result is only meaningful after layout. Before
            // layout every width is 0 and the crosshair goes to (0, 0).
            View parent = (View) getParent();
            setX((parent.getWidth() - getWidth()) / 2f);
            setY((parent.getHeight() - getHeight()) / 2f);
        }

        public float getCenterX() {
            // getX plus half the width gives the centre in parent coordinates; getCenterY does the
            // same for y.
            return getX() + getWidth() / 2f;
        }

        public float getCenterY() {
            return getY() + getHeight() / 2f;
        }
    }

    /**
     * What the screen publishes about focus: the crosshair centre as "x&y".
     */
    public static class CameraState {
        /**
         * The "x&y" string is published by LayoutListener and copied in by postCameraState.
         */
        public String focusState;
    }
}
