/*
 * Validates the test mode dialog's period, timeout and server fields on submit. It then closes the
 * dialog and sends either the parsed values or a single error message to the DialogCallback.
 */
package app.about.update;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.galrera.motiv.video.R;

import androidx.appcompat.app.AlertDialog;

public class TestModeClickListener implements View.OnClickListener {

	public final AlertDialog dialog;
	public final DialogCallback listener;
	public final Context context;
	public final DialogType type;
	public final EditText period;
	public final EditText timeout;
	public final EditText serverUrl;

	public TestModeClickListener(EditText period, EditText timeout, EditText serverUrl, Context context, AlertDialog dialog, DialogCallback listener, DialogType type) {
		this.period = period;
		this.timeout = timeout;
		this.serverUrl = serverUrl;
		this.context = context;
		this.dialog = dialog;
		this.listener = listener;
		this.type = type;
	}

	@Override
	public void onClick(View view) {

	    int periodValue = 0;
        int timeoutValue = 0;
        String errorMessageString = null;

        String periodString = period.getText().toString().trim();
        String timeoutString = timeout.getText().toString().trim();
        String serverUrlString = serverUrl.getText().toString().trim();

        Resources resources = context.getResources();

        // If either field is not a whole number the period error is set; zero and negative numbers
        // parse and pass.
        try{
            periodValue = Integer.parseInt(periodString);
            timeoutValue = Integer.parseInt(timeoutString);
        } catch (NumberFormatException ex) {
            errorMessageString = resources.getString(R.string.txt_test_mode_periords_error);
        }


		int indexStart = serverUrlString.indexOf('<');

		if((indexStart > 0) && (serverUrlString.substring(indexStart+1).indexOf('<') > 0)) {

		    String server = serverUrlString.substring(0, indexStart);
			if(!URLUtil.isValidUrl(server)) {
				errorMessageString = resources.getString(R.string.txt_test_mode_server_url_error);
			}
		} else {
			errorMessageString = resources.getString(R.string.txt_test_mode_server_url_missing_credential_error);

		}

		// Only one message is kept, so a server address error replaces a period error set above.
		// The dialog closes either way, and on success the whole trimmed string, markers included,
		// is submitted.
		if(errorMessageString == null) {
			dialog.dismiss();
			listener.onSubmit(view, periodValue, timeoutValue, serverUrlString, type);
		} else {
		    dialog.dismiss();
			listener.onError(errorMessageString, type);
		}
	}
}
