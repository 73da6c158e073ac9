/*
 * An AlertDialog built from the progress_dialog layout whose title, message, bar, percent text and
 * button are public fields that the update tasks drive directly. setProgress moves the bar and
 * shows a whole-number percent, optionally followed by a completed label; setMessage fills and
 * reveals the message view. The listener field holds any ProgressDialogListener for callers to
 * cast.
 */
package firmware.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.video.R;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {
  public Context context;
  public boolean showCompletedText;
  public ProgressBar progressBar;
  public TextView progressText;
  public Button cancelButton;
  public ProgressDialogListener cancelListener;
  public NumberFormat percentFormat;
  public TextView titleView;
  public TextView messageView;

  public ProgressDialog(Context context, boolean showCompletedText) {
    super(context, 0);
    this.context = context;
    this.showCompletedText = showCompletedText;

    percentFormat = NumberFormat.getPercentInstance();
    // With no fraction digits, a progress of 42 formats as 42% in the default locale's style.
    percentFormat.setMaximumFractionDigits(0);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View v = inflater.inflate(R.layout.progress_dialog, null);
    setView(v);

    titleView = v.findViewById(R.id.textDialogTitle);
    messageView = v.findViewById(R.id.textDialogMsg);
    progressBar = v.findViewById(R.id.progressBar);
    cancelButton = v.findViewById(R.id.buttonCancel);
    progressText = v.findViewById(R.id.textCount);
    progressText = v.findViewById(R.id.textProgress);
  }

  public void setProgress(int progress) {
    progressBar.setProgress(progress);
    String completedText;
    // progress is taken on a 0 to 100 scale, so it is divided by 100 before the percent format
    // multiplies it back.
    String percentText = percentFormat.format(progress/100.0);
    if (showCompletedText) {
      completedText = percentText + " " +
          context.getResources().getString(R.string.txt_completed_text);
    } else {
      completedText = percentText;
    }
    progressText.setText(completedText);
  }

  public void setMessage(String text) {
    messageView.setText(text);
    messageView.setVisibility(View.VISIBLE);
  }

  /**
   * Users cast it to the concrete type they expect.
   */
  public interface ProgressDialogListener {
    void onOk();

    void onCancel();
  }
}
