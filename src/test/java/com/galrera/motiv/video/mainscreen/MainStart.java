package com.galrera.motiv.video.mainscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.ShadowStandInUsbManager;
import usbmic.StandInMicrophone;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric with a
 * back and a front camera, permissions granted or not (-Dgranted=true|false), optionally taps
 * views by id name (-Dtap=btn_record,btn_record; about 1.5 s pass after each), then prints the
 * resumed activity and the texts on screen and saves a PNG of the window (-Dpng=path).
 * -Dmic=text|stereo|register plugs in the stand-in USB microphone (stubs/usbmic) after the start,
 * as a returning user whose welcome cards are closed.
 * Not a test: surefire runs it only when named with -Dtest=MainStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi",
        shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class, ShadowStandInUsbManager.class})
public class MainStart {

    @Test
    public void start() throws Exception {
        boolean granted = Boolean.parseBoolean(System.getProperty("granted", "true"));
        String png = System.getProperty("png", "target/main-start.png");
        String mic = System.getProperty("mic", "");
        MainScreenHost.install(granted);
        if (!mic.isEmpty()) {
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("com.galrera.motiv.video", 0)
                    .edit().putBoolean("prefsWelcomeScreen", false).commit();
        }
        Activity activity = MainScreenHost.launch().get();
        MainScreenHost.provideSurfaces(activity);
        if (!mic.isEmpty()) {
            StandInMicrophone device = mic.equals("register") ? StandInMicrophone.registerProtocol()
                    : mic.equals("stereo") ? StandInMicrophone.stereoTextProtocol() : StandInMicrophone.textProtocol();
            device.plugIn(activity.getApplication(), true);
            // The app talks to the device on its own threads while the main looper runs, then
            // restarts the preview for the new audio input.
            for (int i = 0; i < 300; i++) {
                Thread.sleep(10);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        }
        boolean tapped = false;
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            int id = activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName());
            if (tapped) {
                printScreen();
            }
            tapped = true;
            System.out.println("tap " + name.trim());
            activity.findViewById(id).performClick();
            MainScreenHost.idle();
            MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
            if (recorder.recording) {
                // The host's encoder writes the video while the recording runs.
                Files.write(new File(Shadows.shadowOf(recorder.mediaRecorder).getOutputPath()).toPath(),
                        new byte[] {0, 0, 0, 24});
            }
            // The recording timer runs on the wall clock.
            Thread.sleep(1500);
            MainScreenHost.idle();
        }

        List<View> windows = printScreen();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f,
                    root == decor ? 0 : (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File(png).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file);
    }

    /** Prints the resumed activity and the texts and image descriptions on screen. */
    private static List<View> printScreen() throws ReflectiveOperationException {
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            System.out.println("resumed: " + resumed.getClass().getName());
            if (Shadows.shadowOf(resumed).getLastRequestedPermission() != null) {
                System.out.println("system permission prompt: " + String.join(", ",
                        Shadows.shadowOf(resumed).getLastRequestedPermission().requestedPermissions));
            }
        }
        List<View> windows = windows();
        for (View root : windows) {
            for (TextView text : MainScreenHost.find(root, TextView.class, new ArrayList<>())) {
                if (text.isShown() && text.getText().length() > 0) {
                    System.out.println("text: " + text.getText());
                }
            }
            for (ImageView image : MainScreenHost.find(root, ImageView.class, new ArrayList<>())) {
                if (image.isShown() && image.getContentDescription() != null) {
                    System.out.println("image: " + image.getContentDescription());
                }
            }
        }

        return windows;
    }

    /** The root views of all windows on screen, bottom first (the activity, then dialogs). */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws ReflectiveOperationException {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>();
        for (View view : (List<View>) views.get(WindowManagerGlobal.getInstance())) {
            if (view.isShown()) {
                roots.add(view);
            }
        }
        return roots;
    }
}
