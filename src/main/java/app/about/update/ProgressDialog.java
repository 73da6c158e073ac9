package app.about.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.galrera.motiv.video.R;

import androidx.appcompat.app.AlertDialog;

/**
 * This class is used for showing the loading dialog during
 * firmware update process
 *
 */
public class ProgressDialog extends AlertDialog {
	public ProgressDialog(Context context) {
		super(context, 0);
		View loading = LayoutInflater.from(getContext()).inflate(R.layout.progress, null);
		setView(loading);

		// Title removal is requested before setContentView, since Android rejects it once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background leaves only the inflated layout visible.
		getWindow().setBackgroundDrawableResource(R.color.color_transparent);

		setContentView(loading);
	}
}
