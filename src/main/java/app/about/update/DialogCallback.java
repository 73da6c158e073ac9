/*
 * Results of an input dialog: a validation error, a cancel, or the submitted periods and server
 * address.
 */
package app.about.update;

import android.view.View;

public interface DialogCallback {

	public void onError(String message, DialogType type);

	public void onCancel();

	public void onSubmit(View view, int periodMinutes, int retryMinutes, String serverUrl, DialogType type);
}
