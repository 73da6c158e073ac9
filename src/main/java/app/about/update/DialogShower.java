package app.about.update;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a non-cancelable dialog and, when a duration is given, dismisses it
 * after that delay.
 */
public class DialogShower implements Runnable {

	public final AlertDialog dialog;
	public final long durationMs;

	public DialogShower(AlertDialog dialog, long durationMs) {
		this.dialog = dialog;
		this.durationMs = durationMs;
	}

	@Override
	public void run() {
		// Exceptions from setup or show are printed and swallowed, so a failed show leaves no
		// dialog and gives the caller no error.
		try {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// With durationMs of 0 or less the dialog stays until it is dismissed elsewhere.
			if(durationMs > 0) {
				// dismiss dialog after duration
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				}, durationMs);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
