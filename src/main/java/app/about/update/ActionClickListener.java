/*
 * Click handler that reports a negative choice, tagged with its dialog type, to a
 * ButtonActionListener and then dismisses the dialog.
 */
package app.about.update;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class ActionClickListener implements View.OnClickListener {

	public final ButtonActionListener listener;
	public final DialogType type;
	public final AlertDialog dialog;

	public ActionClickListener(ButtonActionListener listener, DialogType type, AlertDialog dialog) {
		this.listener = listener;
		this.type = type;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		// The listener runs while the dialog is still showing.
		listener.onNegativeClick(view, type);
		dialog.dismiss();
	}
}
