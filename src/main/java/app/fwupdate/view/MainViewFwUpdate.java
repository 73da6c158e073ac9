/*
 * Drives firmware update checks for the active USB audio device. The constructor builds the dialog
 * helper, gets a firmware server session and either fetches update info at once or schedules a
 * check on a timer, based on the stored last-update time, then clears the postponed flag.
 * onPkgVersionResult filters by product id and calls UpdateDialogHelper.startCheck, which creates
 * an updater for the device and asks it to check the server. A version it reports is shown as a
 * dialog on the main thread; the dialog's buttons postpone or start the update, and
 * FwUpdateListener relays the outcome to the FwUpdateCallback field, which is null-checked at
 * every use.
 */
package app.fwupdate.view;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import app.about.update.ButtonActionListener;
import app.about.update.DialogType;
import app.about.update.UpdateManager;
import firmware.update.FwUpdater;
import firmware.update.UpdateCallbacks;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import b.t.AppHelpers;

import firmware.server.CheckServerTask;
import firmware.server.Firmware;
import firmware.server.FwLog;
import firmware.server.FwUpdateInfoStorage;
import firmware.server.Session;
import firmware.server.TestModeTimedInfo;

import com.galrera.motiv.video.R;

import java.util.ArrayList;
import java.util.Timer;

public class MainViewFwUpdate {
    private static final String TAG = "MainViewFwUpdate";

    /**
     * The single helper built in the constructor; onPkgVersionResult hands every accepted version
     * to it.
     */
    public UpdateDialogHelper dialogHelper;

    public Firmware checkerProvider;

    public Session serverChecker;

    /**
     * Mirrors the helper's updater each time startCheck runs, so it stays null until an active
     * device has been seen.
     */
    public UpdateCallbacks fwUpdater;

    public UpdateManager updateManager;

    /**
     * Inner, not static, so it reads the outer checkerProvider and callback and writes the outer
     * fwUpdater.
     */
    public class UpdateDialogHelper {
        /**
         * Non-null while an available-version dialog exists; showMessage shows no second dialog
         * until this is cleared, which DismissDialogTask does.
         */
        public AlertDialog updateDialog = null;

        public Context context;
        public String deviceModel;

        public UpdateCallbacks updater;
        public String pkgVersion;
        public String availableVersionName;
        public String availableVersion;

        public void startCheck(String pkgVersion) {
            AudioDevice activeDevice = AudioDeviceManager.INSTANCE.activeDevice;
            if (activeDevice != null) {
                // Refreshed only when a device is active; with no device the previous model name
                // stays and is used in the dialog text.
                deviceModel = ((DefaultAudioDevice) activeDevice).name;
            }
            this.pkgVersion = pkgVersion;

            // The updater is created once, for whichever device is active on the first call, and
            // is reused by every later call.
            if (updater == null && activeDevice != null) {
                updater = AppHelpers.fwUpdaterFor(context, ((DefaultAudioDevice) activeDevice).vendorId, ((DefaultAudioDevice) activeDevice).productId);
                ((FwUpdater) updater).setServerConfig(checkerProvider);
            }
            fwUpdater = updater;
            if (fwUpdater != null) {
                ((FwUpdater) fwUpdater).checkServerUpdate(pkgVersion, updateCheckListener);
            }
        }

        /**
         * The updater reports the available version through showMessage; a null message or a
         * postponed update leaves everything unchanged.
         */
        public UpdateCallbacks.StatusCallback updateCheckListener = new UpdateCallbacks.StatusCallback() {
            @Override
            public void showMessage(final String message) {
                if (message != null && !AppHelpers.isFwUpdatePostponed(context)) {
                    // Posting to the main looper keeps version storage and dialog creation on the
                    // UI thread, whatever thread the updater reports from.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            availableVersion = message;
                            if (updateDialog == null && (updater != null & availableVersion != null)) {
                                // The display name set here is reused in the dialog title and in
                                // the action reported to the callback.
                                availableVersionName = ((FwUpdater) updater).getVersion(availableVersion);
                                String title = String.format(context.getString(R.string.txt_fw_available_title), availableVersionName);
                                String dialogMessage = String.format(context.getString(R.string.txt_fw_available_message), deviceModel);
                                String positiveBtn = context.getString(R.string.txt_update_button);
                                String negativeBtn = context.getString(R.string.txt_later_button);

                                // The array order is title, message, positive button, negative
                                // button; the positive button goes to onPositiveClick and starts
                                // the update.
                                updateDialog = AppHelpers.showMessageDialog(context, new String[]{title, dialogMessage, positiveBtn, negativeBtn}, updateClickListener, DialogType.NO_OP);
                            }
                        }
                    });
                }
            }

            @Override
            public void setCancellable(boolean isCancellable) {

            }

            @Override
            public void setIndeterminate(boolean isIndeterminate) {

            }
        };

        public ButtonActionListener updateClickListener = new ButtonActionListener() {
            @Override
            public void onNegativeClick(View view, DialogType type) {
                // The postponed flag stops further showMessage calls from showing a dialog until a
                // new MainViewFwUpdate clears it in its constructor.
                AppHelpers.setFwUpdatePostponed(context, true);
                if (callback != null) {
                    callback.onUpdateDialogAction(deviceModel, "Cancel", availableVersionName);
                }
            }

            @Override
            public void onPositiveClick(View view, DialogType type) {
                BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                // With no battery manager the level falls back to 10, which passes the check
                // below; a reading of 9 shows the low-battery dialog, while 10 or more continues.
                int batteryLevel = batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 10;
                if (batteryLevel < 10) {
                    AppHelpers.showLowBatteryDialog(context, okClickListener);
                } else {
                    if (callback != null) {
                        callback.onUpdateDialogAction(deviceModel, "Proceed", availableVersionName);
                    }
                    if (updater != null) {
                        try {
                            // The engine is reset before the update starts; with no active device
                            // this throws a NullPointerException, which the catch below turns into
                            // the failure dialog.
                            AudioDeviceManager.INSTANCE.activeDevice.getEngine().reset();

                            // onUpdateStart is reported before the listener is attached and before
                            // start is called, so it fires even if start then throws.
                            if(callback != null) callback.onUpdateStart();
                            ((FwUpdater)updater).callback = new FwUpdateListener();
                            ((FwUpdater)updater).start(AudioDeviceManager.INSTANCE.activeDevice.getDevice(), availableVersion, pkgVersion);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception from the reset or the start ends here, with a
                            // one-button dialog whose clicks errorClickListener ignores.
                            String[] params = new String[]{
                                    context.getString(R.string.txt_firmware_update_unsuccessful_title),
                                    context.getString(R.string.txt_firmware_update_failed_message),
                                    context.getString(R.string.txt_ok_button)
                            };
                            AppHelpers.showMessageDialog(context, params, errorClickListener, DialogType.NO_OP);
                        }
                    }
                }
            }
        };

        public ButtonActionListener okClickListener = new ButtonActionListener() {
            @Override
            public void onNegativeClick(View view, DialogType type) {

            }

            @Override
            public void onPositiveClick(View view, DialogType type) {

            }
        };

        public ButtonActionListener errorClickListener = new ButtonActionListener() {
            @Override
            public void onNegativeClick(View view, DialogType type) {

            }

            @Override
            public void onPositiveClick(View view, DialogType type) {

            }
        };

        public UpdateDialogHelper(Context context) {
            this.context = context;
        }

        /**
         * onResult maps to onUpdateDone, onFail to onUpdateError, and both onStart and onCancel
         * map to onUpdateFinished; progress values are not passed on.
         */
        public class FwUpdateListener implements UpdateCallbacks.UpdateListener {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResult(String message, String additionalMessage, String deviceID, String pkgVersion) {
                if(callback != null) callback.onUpdateDone(message, additionalMessage, deviceID, pkgVersion);
            }

            @Override
            public void onCancel() {
                if(callback != null) callback.onUpdateFinished();
            }

            @Override
            public void onStart() {
                if(callback != null) callback.onUpdateFinished();
            }

            @Override
            public void onFail(String message, String deviceID) {
                if(callback != null) callback.onUpdateError(message, deviceID);
            }
        }
    }

    /**
     * Set by the owner; while it is null, dialog actions and update results are simply not
     * reported.
     */
    public FwUpdateCallback callback;

    /**
     * Attached to the server session below; it only logs the start, completion and error codes of
     * fetching firmware info.
     */
    public Session.InfoListener fwInfoListener = new Session.InfoListener() {
        @Override
        public void onStart() {
            Log.d(TAG, "onGetFwInfoStart():");
        }

        @Override
        public void onDone() {
            Log.d(TAG, "onGetFwInfoDone():");
        }

        @Override
        public void onError(String errorCode) {
            Log.d(TAG, "onGetFwInfoError(): errorCode = " + errorCode);
        }
    };

    public MainViewFwUpdate(Context context) {
        dialogHelper = new UpdateDialogHelper(context);

        // A null server skips the whole session setup, but the postponed flag and UpdateManager
        // below are still set.
        checkerProvider = AppHelpers.newFirmwareServer(context,
                "https://updates.example/fw/Updates.xml",
                "YOUR_USERNAME",
                "YOUR_PASSWORD");

        if (checkerProvider != null) {
            serverChecker = checkerProvider.getSession();
            if (serverChecker != null) {
                // Start the server checker: check now, or schedule the next check if the normal period has not passed yet
                TestModeTimedInfo checker = (TestModeTimedInfo) serverChecker;
                checker.infoListener = fwInfoListener;
                // Both periods come from default shared preferences, falling back to one day
                // (86400000 ms) and one hour (3600000 ms).
                checker.normalPeriodMillis = PreferenceManager.getDefaultSharedPreferences(checker.context).getLong("normal_check_period", 86400000L);
                checker.retryPeriodMillis = PreferenceManager.getDefaultSharedPreferences(checker.context).getLong("retry_check_period", 3600000L);
                // A stored value of 0 means update info has never been fetched, which forces an
                // immediate fetch below.
                long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(checker.context).getLong("last_time_package_info_updated", 0L);
                long timePassed = System.currentTimeMillis() - lastUpdateTime;
                FwLog.log("FwServerCheckerImpl",
                        "start(): lastUpdatePackageUpdateTime = " + lastUpdateTime + " timePassed = " + timePassed
                        + " mNormalPeriodToCheck = " + checker.normalPeriodMillis + " mReTryPeriodToCheck  = " + checker.retryPeriodMillis);
                // The cached update info list is reloaded from storage before deciding whether to
                // contact the server.
                checker.fwUpdateInfoDataList = new ArrayList<>(FwUpdateInfoStorage.load(checker.context, checker.storageKey));
                FwLog.log("FwServerCheckerImpl",
                        "start(): mFwUpdateInfoDataList.size() = " + checker.fwUpdateInfoDataList.size());
                // Example: last update 6 hours ago with the one-day default gives timePassed
                // 21600000 ms and schedules a check in 64800000 ms; 25 hours ago fetches now.
                if (lastUpdateTime > 0L) {
                    long normalPeriod = checker.normalPeriodMillis;
                    if (timePassed < normalPeriod) {
                        long timeTillNextCheck = normalPeriod - timePassed;
                        FwLog.log("FwServerCheckerImpl",
                                "start(): Schedule next time to check with server: timeTillNextCheck = " + timeTillNextCheck);
                        // Any earlier timer is cancelled so only one scheduled server check is
                        // pending.
                        Timer timer = checker.timer;
                        if (timer != null) {
                            timer.cancel();
                        }
                        checker.timer = new Timer();
                        checker.timer.schedule(new CheckServerTask(checker), timeTillNextCheck);
                    } else {
                        checker.fetch();
                    }
                } else {
                    checker.fetch();
                }
            }
        }

        // Clearing the flag lets a new instance show the update dialog again even after the user
        // chose Later before.
        AppHelpers.setFwUpdatePostponed(context, false);

        // UpdateManager is created lazily as a shared instance and reused by later
        // MainViewFwUpdate objects.
        if (UpdateManager.instance == null) {
            UpdateManager.instance = new UpdateManager();
        }

        updateManager = UpdateManager.instance;
    }

    /**
     * A null or empty version, or one that comes with no active device, is logged and ignored;
     * otherwise a check starts only for product ids 4113 or 4114.
     */
    public void onPkgVersionResult(String pkgVersionResult) {
        if (pkgVersionResult != null && !pkgVersionResult.isEmpty() && AudioDeviceManager.INSTANCE.activeDevice != null) {
            // An unsupported product returns without a log line, unlike the ignored inputs in the
            // else branch.
            boolean isSupportedProduct = ((DefaultAudioDevice) AudioDeviceManager.INSTANCE.activeDevice).productId == 4113
                    || ((DefaultAudioDevice) AudioDeviceManager.INSTANCE.activeDevice).productId == 4114;

            if (isSupportedProduct) {
                dialogHelper.startCheck(pkgVersionResult);
            }
        } else {
            Log.d(TAG, "onPkgVersionResult(): Ignore this call. pkgVersion = " + pkgVersionResult);
        }
    }

    public interface FwUpdateCallback {
        void onUpdateStart();

        void onUpdateError(String message, String deviceId);

        /**
         * action is "Cancel" for the negative button and "Proceed" for an update that passes the
         * battery check.
         */
        void onUpdateDialogAction(String deviceModel, String action, String versionName);

        void onUpdateDone(String message, String additionalMessage, String deviceId, String pkgVersion);

        void onUpdateFinished();
    }
}
