/*
 * Click handler that closes its dialog and then submits to the DialogCallback with only the dialog
 * type filled in.
 */
package app.about.update;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class ProceedClickListener implements View.OnClickListener {

	public final AlertDialog dialog;
	public final DialogCallback listener;
	public final DialogType type;

	public ProceedClickListener(AlertDialog dialog, DialogCallback listener, DialogType type) {
		this.dialog = dialog;
		this.listener = listener;
		this.type = type;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		// Both periods are passed as zero and the server address as null.
		listener.onSubmit(view, 0, 0, null, type);
	}
}
