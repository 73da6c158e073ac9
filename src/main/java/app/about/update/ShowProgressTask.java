package app.about.update;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the progress dialog and starts checking the server for updates.
 */
public class ShowProgressTask implements Runnable {
	public final FirmwareUpdater updater;

	@Override
	public void run() {
		// The field is set right after posting, so a second run before the dialog shows reuses it
		// instead of creating another. A duration of 0 keeps the dialog up until a status result
		// dismisses it.
		if (updater.progressDialog == null) {

			AlertDialog actualProgressDialog = new ProgressDialog(updater.context);

			// show progress dialog on main thread
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new DialogShower(actualProgressDialog, 0));
			updater.progressDialog = actualProgressDialog;
		}

		// Reset before each check, so failures counted by an earlier check do not mark this result
		// as an error.
		updater.retryCount = 0;
		updater.updater.checkServerUpdate(updater.deviceFirmwareVersion, updater.statusCallback);
	}

	public ShowProgressTask(FirmwareUpdater updater) {
		this.updater = updater;
	}
}
