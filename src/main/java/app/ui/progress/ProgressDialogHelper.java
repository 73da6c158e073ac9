/*
 * Shows at most one modal progress dialog from the progress layout, with a transparent window, and
 * dismisses it on request. A second showProgress call does nothing while a dialog exists, and
 * dismissProgress clears the reference so the next call builds a new dialog.
 */
package app.ui.progress;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.galrera.motiv.video.R;

public class ProgressDialogHelper
{
    public Context context;
    public AlertDialog dialog;

    public ProgressDialogHelper(Context context)
    {
        this.context = context;
    }

    public void dismissProgress()
    {
        // A dialog that exists but is not showing is kept, and showProgress will not replace it.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showProgress()
    {
        if(dialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            builder.setView(inflater.inflate(R.layout.progress, null));

            dialog = builder.create();

            // Back presses and outside touches cannot close it, so only dismissProgress ends it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // A ColorDrawable of 0 is fully transparent, so only the inflated layout is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            dialog.show();
        }
    }
}
