/*
 * Click handler that closes its dialog and then reports onCancel to the DialogCallback; its
 * behavior matches DismissClickListener.
 */
package app.about.update;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class LaterClickListener implements View.OnClickListener {

	public final AlertDialog dialog;
	public final DialogCallback listener;

	public LaterClickListener(AlertDialog dialog, DialogCallback listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		listener.onCancel();
	}
}
