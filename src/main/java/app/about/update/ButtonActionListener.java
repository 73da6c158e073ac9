/*
 * Callbacks for a dialog's two buttons; each call carries the type of the dialog that fired it.
 */
package app.about.update;

import android.view.View;

public interface ButtonActionListener {
	public void onNegativeClick(View view, DialogType type);
	public void onPositiveClick(View view, DialogType type);
}
