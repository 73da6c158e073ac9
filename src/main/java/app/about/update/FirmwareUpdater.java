package app.about.update;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import firmware.server.Firmware;
import firmware.server.Session;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import firmware.update.FwUpdater;
import firmware.update.UpdateCallbacks;

import b.t.AppHelpers;

import com.galrera.motiv.video.R;

/**
 * Drives the firmware check and update dialogs. statusCallback casts context to AppCompatActivity, so
 * context must be of that type. updater must be set for checks and updates to run.
 */
public class FirmwareUpdater {

	/**
	 * Listener that allows implementing classes to interact with the actual UI
	 */
	public interface UpdaterListener {

		public void onUpdateStarted();

		public void onUpdateMessage(String message, String title);

		public void onUpdateFinished();

		public void setUpdateLabel(String updateLabel);

		public void setUpdateEnabled(boolean enabled);

		public void onUpdateChoice(String deviceName, String choice, String version);

		public void onInstallPrompt(String result, String title, String deviceName, String version);
	}

	/**
	 * Receives callbacks from the update manager to continue the firmware update process.
	 */
	public class UpdaterCallbackAdapter implements UpdateCallbacks.UpdateListener {
		/**
		 * Default constructor for inner class
		 */
		public UpdaterCallbackAdapter() {
			// empty constructor
		}

		/*
		 * Implement update manager callback handler
		 */

		@Override
		public void onProgress(int average) {
		}

		@Override
		public void onStart() {
			updaterListener.onUpdateFinished();
		}

		@Override
		public void onCancel() {
			updaterListener.onUpdateFinished();
		}

		@Override
		public void onFail(String completePhrase, String title) {
			if (updaterListener != null) {
				updaterListener.onUpdateMessage(completePhrase, title);
			}
		}

		@Override
		public void onResult(String result, String title, String deviceName, String version) {
			if (updaterListener != null) {
				updaterListener.onInstallPrompt(result, title, deviceName, version);
			}
		}
	}

	/**
	 * Application context
	 */
	public Context context;

	/**
	 * Firmware update manager
	 */
	public UpdateManager updateManager;

	public FwUpdater updater;

	/**
	 * Created from the update server address and credentials
	 */
	public Firmware firmware;

	public Session session;

	/**
	 * The file name of the device firmware to use
	 */
	public String deviceFirmwareVersion = "";

	/**
	 * Listener that allows this class to interact with the
	 * actual UI
	 */
	public UpdaterListener updaterListener;

	/**
	 * Update manager callback
	 */
	public UpdateManager.UpdateCallback updateCallback = new UpdateCallbackAdapter();

	/**
	 * Lets the test mode settings reset the result handling and show whether test mode is on.
	 */
	public class UpdateCallbackAdapter implements UpdateManager.UpdateCallback {

		public void setIgnoreResult(boolean ignore) {
			ignoreNextResult = ignore;
		}

		public void setUpdate(boolean enabled) {
			if (updaterListener != null) {
				updaterListener.setUpdateEnabled(enabled);
			}
		}
	}

	/**
	 * Indeterminant progress dialog that is shown while retrieving updates from the server
	 */
	public AlertDialog progressDialog;

	public boolean showDialogs = true;

	/**
	 * Button listener that does nothing
	 */
	public ButtonActionListener noOpListener = new ButtonActionListener() {

		@Override
		public void onPositiveClick(View view, DialogType type) {
			// do nothing
		}

		@Override
		public void onNegativeClick(View view, DialogType type) {
			// do nothing
		}
	};

	public int retryCount;

	public String serverVersion;

	public String currentVersion;

	public String lastVersion;

	public AlertDialog serverErrorDialog;

	public String pendingVersion;

	public AlertDialog batteryDialog;

	public AlertDialog failedDialog;

	public AlertDialog upToDateDialog;

	public AlertDialog availableDialog;

	public String deviceName;

	public String versionName;

	public String updateLabel;

	public String checkLabel;

	/**
	 * The update server the session connects with; the firmware row only builds an updater while
	 * it is set.
	 */
	public Firmware connection;

	/**
	 * Set by checkFirmwareVersion: the next device version reported starts a check.
	 */
	public boolean awaitingVersion;

	public boolean checkRequested;

	/**
	 * The package newer than the device's firmware, or null, and the firmware row's title that
	 * follows from it.
	 */
	public String availableUpdate;

	public String firmwareItemTitle;

	/**
	 * Asks the active device to report its details again: it is scanned and opened anew, which
	 * reads its versions.
	 */
	public void requestDeviceInfo() {
		AudioDevice device = AudioDeviceManager.INSTANCE.activeDevice;
		if (device != null) {
			device.restart();
		}
	}

	/**
	 * Receives the server check result. It does nothing once the context is finishing; otherwise
	 * it posts to the main thread, where any result first dismisses the progress dialog.
	 */
	public UpdateCallbacks.StatusCallback statusCallback = new UpdateCallbacks.StatusCallback() {

		@Override
		public void showMessage(final String version) {
			if (!((AppCompatActivity) context).isFinishing()) {
				final Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						// The first result after construction is consumed through
						// ignoreNextResult. A non-null version is offered unless AppHelpers.isFwUpdatePostponed(context)
						// returns true, and a null one is dropped silently.
						if ((version != null) && (ignoreNextResult)) {
							ignoreNextResult = false;

							if (AppHelpers.isFwUpdatePostponed(context)) {
								return;
							}

							showUpdateAvailable(FirmwareUpdater.this, version);
							return;
						}

						if (ignoreNextResult) {
							ignoreNextResult = false;
							return;
						}

						serverVersion = version;
						// A non-zero retryCount means the check reported a problem. With no
						// currentVersion this shows a connection error; otherwise the update to
						// currentVersion starts directly.
						if (retryCount != 0) {
							if (currentVersion == null) {
								String title = context.getString(R.string.txt_fw_server_connection_error_title);
								String message = context.getString(R.string.txt_fw_server_connection_error_message);
								String ok = context.getString(R.string.txt_ok_button);

								String[] strings = {title, message, ok};
								serverErrorDialog = AppHelpers.showMessageDialog(context, strings, noOpListener, DialogType.FW_SERVER_ERROR);
							} else {
								pendingVersion = currentVersion;
								checkBatteryAndUpdate(FirmwareUpdater.this);
							}
						} else {
							// A server version that differs from currentVersion is offered.
							// Otherwise an up-to-date dialog is shown, or, when currentVersion is
							// set, the update to it starts directly.
							if ((serverVersion != null) && (!serverVersion.equals(currentVersion))) {
								showUpdateAvailable(FirmwareUpdater.this, serverVersion);
							} else {
								if (currentVersion == null) {
									String utdTitle = context.getString(R.string.txt_firmware_up_to_date_title);
									String utdMessage = context.getString(R.string.txt_firmware_up_to_date_message);
									String utdOk = context.getString(R.string.txt_ok_button);
									String[] utdStrings = {utdTitle, utdMessage, utdOk};
									upToDateDialog = AppHelpers.showMessageDialog(context, utdStrings, noOpListener, DialogType.NO_OP);
								} else {
									pendingVersion = currentVersion;
									checkBatteryAndUpdate(FirmwareUpdater.this);
								}
							}
						}
					}
				});
			}
		}

		@Override
		public void setIndeterminate(boolean indeterminate) {
			// setIndeterminate(false) adds 1 and setCancellable(false) adds 2, so any non-zero
			// retryCount counts as a failed check. ShowProgressTask resets it to 0.
			if (!indeterminate) {
				retryCount++;
			}
		}

		@Override
		public void setCancellable(boolean cancellable) {
			if (!cancellable) {
				retryCount = retryCount + 2;
			}
		}
	};

	/**
	 * Accepts null and skips dialogs that are no longer showing.
	 */
	public final void dismissDialog(AlertDialog dialog) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public ButtonActionListener updateAvailableListener = new ButtonActionListener() {

		// Clears availableDialog so showUpdateAvailable can offer the update again, then reports
		// the choice as "Cancel".
		@Override
		public void onNegativeClick(View view, DialogType type) {
			availableDialog = null;
			AppHelpers.setFwUpdatePostponed(context, true);

			if (updaterListener != null) {
				updaterListener.onUpdateChoice(deviceName, "Cancel",  versionName);
			}
		}

		@Override
		public void onPositiveClick(View view, DialogType type) {
			checkBatteryAndUpdate(FirmwareUpdater.this);
			availableDialog = null;
		}
	};

	/**
	 * Starts true so the first status result takes the path at the top of showMessage.
	 */
	public boolean ignoreNextResult = true;

	/**
	 * Below 10 percent battery only a warning dialog is shown. If the battery service is missing,
	 * 10 is assumed and the update goes ahead.
	 */
	public static void checkBatteryAndUpdate(FirmwareUpdater updater) {
		BatteryManager manager = (BatteryManager) updater.context.getSystemService(Context.BATTERY_SERVICE);
		int percentage = 10;
		if (manager != null) {
			percentage = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		}

		if (percentage < 10) {
			updater.batteryDialog = AppHelpers.showLowBatteryDialog(updater.context, updater.noOpListener);
		} else {
			if (updater.updaterListener != null) {
				updater.updaterListener.onUpdateChoice(updater.deviceName, "Proceed", updater.versionName);
			}

			// With no updater nothing starts, even though onUpdateChoice has already
			// reported "Proceed".
			if (updater.updater != null) {

				// Any exception thrown here, including one from updaterListener when it is null,
				// ends in the failure dialog instead of propagating.
				try {
					updater.updater.setCallback(updater.new UpdaterCallbackAdapter());
					updater.updaterListener.onUpdateStarted();

					updater.updater.start(AudioDeviceManager.INSTANCE.activeDevice.getDevice(), updater.pendingVersion, updater.deviceFirmwareVersion);
				} catch(Exception e) {
					e.printStackTrace();

					String fuTitle = updater.context.getString(R.string.txt_firmware_update_unsuccessful_title);
					String fuMessage = updater.context.getString(R.string.txt_firmware_update_failed_message);
					String fuOk = updater.context.getString(R.string.txt_ok_button);

					String[] strings = {fuTitle, fuMessage, fuOk};
					updater.failedDialog = AppHelpers.showMessageDialog(updater.context, strings, updater.noOpListener, DialogType.NO_OP);
				}


			}
		}
	}

	/**
	 * pendingVersion is stored even when no dialog is shown. The dialog appears only if none is
	 * open and both updater and the version are non-null.
	 */
	public static void showUpdateAvailable(FirmwareUpdater updater, String version) {
		updater.pendingVersion = version;

		if (updater.availableDialog == null && ((updater.updater != null) & (updater.pendingVersion != null))) {

			updater.deviceName = ((DefaultAudioDevice) AudioDeviceManager.INSTANCE.activeDevice).name;
			updater.versionName = updater.updater.getVersion(updater.pendingVersion);
			// The title is formatted with the value getVersion returns for the pending version,
			// and the message with the device name.
			String title = String.format(updater.context.getString(R.string.txt_fw_available_title), updater.versionName);
			String message = String.format(updater.context.getString(R.string.txt_fw_available_message), updater.deviceName);
			String update = updater.context.getString(R.string.txt_update_button);
			String later = updater.context.getString(R.string.txt_later_button);

			String[] strings = {title, message, update, later};
			updater.availableDialog = AppHelpers.showMessageDialog(updater.context, strings, updater.updateAvailableListener, DialogType.NO_OP);
		}
	}

	public FirmwareUpdater(Context context, UpdaterListener updaterListener) {
		this.context = context;
		this.updaterListener = updaterListener;

		String url = "https://updates.example/app/Updates.xml";
		String username = "YOUR_USERNAME";
		String pw = "YOUR_PASSWORD";

		firmware = AppHelpers.newFirmwareServer(context, url, username, pw);
		session = firmware.getSession();

		updateLabel = context.getString(R.string.txt_about_update_firmware);
		checkLabel = context.getString(R.string.txt_about_check_for_firmware_update);
	}

	public void refresh() {
	}

	/**
	 * progressDialog is not dismissed here; a status result closes it. The fields keep their
	 * references after dismissal.
	 */
	public void dismissDialogs() {
		dismissDialog(serverErrorDialog);
		dismissDialog(batteryDialog);
		dismissDialog(failedDialog);
		dismissDialog(upToDateDialog);
		dismissDialog(availableDialog);
	}
}
