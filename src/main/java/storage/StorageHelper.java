/*
 * Works out where recordings are stored and how much space is free there, and tracks battery and
 * storage-volume events. A directory saved in preferences is used when its check flag is set and
 * the path exists. Otherwise a "Motiv Video" folder is used, either under DCIM on mounted external
 * storage or in an app-private folder. registerBatteryReceiver starts the event tracking and
 * unregisterBatteryReceiver stops it. Battery updates reach the listener's view only when the
 * listener is a MainScreenPresenter.
 */
package storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.SessionRecorderObserver;

import java.io.File;

/**
 * Resolves recording directories and free space, and tracks battery level and charging state.
 * While the battery receiver is registered, storage volumes removed or mounted reach the listener.
 */
public class StorageHelper implements StorageCallbacks {
    public Context context;
    public BatteryReceiver batteryReceiver;
    public StorageReceiver storageReceiver;
    /**
     * Set by the owner; while it is null, events only update the fields below.
     */
    public StorageCallbacks.Listener listener;
    /**
     * Battery charge as a percentage; it stays 0 until the first battery broadcast arrives.
     */
    public int batteryLevel;
    public boolean charging;

    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
     */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                return true;
        }
        return false;
    }

    /**
     * Broadcasts a media-scanner request for the file, so the media store indexes it.
     */
    public void scanFile(String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    public File[] getMediaDirs() {
        File[] directories = context.getExternalMediaDirs();

        // Entries change only when external storage is mounted and there is more than one media
        // dir; otherwise the platform's list is returned unchanged.
        if (isMounted() && context.getExternalMediaDirs().length > 1) {
            for (int index = 0; index < directories.length; ++index) {
                boolean mounted = Environment.getExternalStorageState(directories[index]).equals(Environment.MEDIA_MOUNTED);
                // A non-removable or unmounted volume has its entry replaced by a "Motiv Video"
                // subfolder. A mounted removable volume keeps its entry, and a folder is made on
                // primary external storage instead.
                if (!Environment.isExternalStorageRemovable(directories[index]) || !mounted) {
                    directories[index] = new File(directories[index].getPath(), "Motiv Video");
                    if (!directories[index].exists()) {
                        directories[index].mkdir();
                    }
                } else {
                    File file = new File(Environment.getExternalStorageDirectory(), "Motiv Video");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }
            }
        }

        return directories;
    }


    public String getDirectoryPath() {
        // Try to get saved directory from SharedPreferences.
        if (hasDirectory()) {
            return getSavedDirectory();
        }
        // Otherwise, fallback to default/saved video directory.
        File dir;
        String mediaDir = "Motiv Video";

        if (isMounted()) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), mediaDir);
            if (!dir.exists()) {
                dir.mkdir();
            }

        } else {
            // Context.getDir already creates the app-private folder when needed, so the mkdirs
            // below is only a fallback.
            dir = context.getDir(mediaDir, Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return dir.toString();
    }

    /**
     * Returns the saved path only when hasDirectory confirms it, otherwise an empty string.
     */
    public final String getSavedDirectory() {
        SharedPreferences prefs = this.getPreferences();
        if (hasDirectory()) {
            return prefs.getString("prefsDirectoryPath", "");
        }
        return "";
    }

    /**
     * Stays 0 when the directory can neither be found nor created.
     */
    public long getFreeSpace() {
        long space = 0;

        // A saved path containing "emulated" measures the storage root from getStoragePath; every
        // other case measures the recording directory through StatFs.
        if (isEmulated()) {
            File f = new File(getStoragePath());
            space = f.getFreeSpace();
        } else {
            File f = new File(this.getDirectoryPath());
            // StatFs is only built for a directory that exists or could just be created.
            if (f.exists() || f.mkdirs()) {
                StatFs statFs = new StatFs(f.getPath());
                space = statFs.getFreeBytes();
            }
        }
        return space;
    }

    /**
     * External storage root when it is mounted, otherwise the device data directory.
     */
    public final String getStoragePath() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStorageDirectory();
        } else {
            file = Environment.getDataDirectory();
        }
        return file.getPath();
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE);
    }

    /**
     * Always false when no saved directory exists, because getSavedDirectory then returns an empty
     * string.
     */
    public boolean isEmulated() {
        String directoryPath = this.getSavedDirectory();
        if (directoryPath.contains("emulated")) {
            return true;
        }
        return false;
    }

    public boolean hasDirectory() {
        SharedPreferences prefs = this.getPreferences();
        boolean hasDir = false;

        // Both the check flag and an existing path are needed; a saved path that no longer exists
        // counts as no directory.
        if (prefs.getBoolean("prefsDirectoryCheck", false)) {
            String directoryPath = prefs.getString("prefsDirectoryPath", "");
            File f = new File(directoryPath);
            hasDir = f.exists();
        }
        return hasDir;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered.
     */
    public void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // onStart is forwarded as a removal followed by a change, and onStop as a change only;
        // both do nothing while listener is null.
        storageReceiver = new StorageReceiver(context);
        // A removed volume is also a storage change: the folder is read again after it.
        storageReceiver.listener = new SessionRecorderObserver.Listener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStorageRemoved();
                    listener.onStorageChanged();
                }
            }

            @Override
            public void onStop() {
                if (listener != null) {
                    listener.onStorageChanged();
                }
            }
        };
        storageReceiver.start();
    }

    public void unregisterBatteryReceiver() {
        // batteryReceiver is only set by registerBatteryReceiver, which also creates
        // storageReceiver, so both are stopped together here.
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
            storageReceiver.stop();
        }
    }

    /**
     * An inner class, so it writes the helper's charging and batteryLevel fields directly.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int chargeType = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            charging = chargeType == BatteryManager.BATTERY_STATUS_CHARGING;
            int maxCharge = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int currentCharge = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // The scale defaults to 100 and the level to 0 when absent. Level 45 on scale 50 gives
            // 45*100/50 = 90, and integer division truncates the result.
            batteryLevel = currentCharge * 100 / maxCharge;
            // The listener is cast to MainScreenPresenter to reach its view, so any other listener
            // type throws ClassCastException.
            if (listener != null) {
                ((MainScreenPresenter) listener).view.updateBattery(batteryLevel, charging);
            }
        }
    }
}
