package app.about.update;

import android.view.View;

/**
 * Dismisses the dialog first, then reports the cancel.
 */
public class LaterClickListener implements View.OnClickListener {

	public final b.b.k.h dialog;
	public final DialogCallback listener;

	public LaterClickListener(b.b.k.h dialog, DialogCallback listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public void onClick(View address) {
		dialog.dismiss();
		listener.onCancel();
	}
}
