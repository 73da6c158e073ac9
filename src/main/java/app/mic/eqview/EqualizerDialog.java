/*
 * Shows a five-band equalizer in an AlertDialog, keeps each band's gain in dB in gains, and
 * reports changes through EqualizerDialogListener. show() inflates the layout, wires five
 * EqualizerBar controls with gain and frequency labels, and posts one BandUpdateTask per bar to
 * load the stored gains. Progress and gain are linked by dB = progress * 2 - 8, so progress 3 is
 * -2 dB. Bands passed to the listener and setBandGain are 1-based while the arrays are 0-based,
 * and bandFrequencies must be set before show().
 */
package app.mic.eqview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.micsetup.view.EqualizerBar;

public class EqualizerDialog implements View.OnClickListener, EqualizerBar.OnSeekBarChangeListener {
    /**
     * Gain in dB per band, index 0 for band 1; starts at 0 dB and is handed to the listener as
     * this same array.
     */
    public float[] gains = new float[5];
    /**
     * Progress that setBandGain last pushed into each bar.
     */
    public int[] bandProgress;
    /**
     * Frequency in Hz per band, read only by show() to write the labels; it must hold five entries
     * before show() is called.
     */
    public int[] bandFrequencies;
    public EqualizerBar[] bands;
    public EqualizerDialogListener listener;
    public TextView[] gainLabels;
    public TextView[] freqLabels;
    /**
     * Non-null from show() until dismiss() or the back key; isShowing() depends on it.
     */
    public AlertDialog dialog;
    public Context context;
    public RelativeLayout curveLayout;
    public EqualizerCurveView curveView;
    public float lastGain;

    public EqualizerDialog(Context context,EqualizerDialogListener listener){
        this.context = context;
        this.bandProgress = new int[5];
        this.listener = listener;
    }

    /**
     * Matches by view id and returns the 1-based band number, or -1 when the bar is not one of the
     * five; needs bands, so it works only after show().
     */
    public final int findBandIndex(EqualizerBar bar) {

        int barId = bar.getId();
        for (int band = 0; band < 5; band++) {
            if (this.bands[band].getId() == barId) {
                return band + 1;
            }
        }
        return -1;
    }

    /**
     * Clears dialog even when it was not showing, so later setBandGain calls only store gains and
     * notify.
     */
    public void dismiss() {
        if (isShowing())
            this.dialog.dismiss();
        this.dialog = null;
    }

    public boolean isShowing() {
        AlertDialog alertDialog = this.dialog;
        return alertDialog != null && alertDialog.isShowing();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_done:
                dismiss();
                return;
            case R.id.btn_dialog_reset:
                // Reset goes straight to the listener rather than through setBandGain, so this
                // path neither moves the bars, labels or curve nor sends onGainsChanged.
                int i = 0;
                while (i < 5) {
                    this.gains[i] = 0.0f;
                    i++;
                    // i is incremented first, so the listener gets bands 1 to 5 and gains[i - 1]
                    // is the entry just zeroed.
                    this.listener.onBandChanged(i, this.gains[i - 1]);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reports the bar's gain only when it differs from lastGain and the bar is one of the five;
     * the gain is not stored in gains here.
     */
    public void onBandDragged(EqualizerBar seekBar) {
        // each progress step is 2 dB, starting at -8 dB
        float gain = (float) ((seekBar.getCurrentProgress() * 2) - 8);
        if (this.lastGain != gain) {
            int bandForSeekbar = findBandIndex(seekBar);
            if (bandForSeekbar > 0) {
                this.listener.onBandChanged(bandForSeekbar, gain);
            }
        }
    }

    /**
     * Only user-driven changes redraw the curve and rewrite that band's label; progress 3 becomes
     * "-2.0" followed by the decibel string.
     */
    public void onProgressChanged(EqualizerBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            refreshCurve();
            String formatString = (float) ((progress * 2) - 8) + this.context.getResources().getString(R.string.txt_abbreviation_decibel_label);
            int indexOfSeekbar = findBandIndex(seekBar);
            if (indexOfSeekbar > 0) {
                this.gainLabels[indexOfSeekbar - 1].setText(formatString);
            }
        }
    }

    /**
     * Each point's x is the bar's left edge plus half its width and y is the bar's
     * getYCoordinates(); null bars keep their old point. The curve view is removed and added back
     * after invalidate(), and curveLayout and curveView must exist, so show() has to run first.
     */
    public final void refreshCurve() {
        curveLayout.removeView(curveView);
        for (int i = 0; i < 5; i++) {
            if (bands[i] != null) {
                curveView.xCoords[i] = bands[i].getX() + (bands[i].getWidth() / 2);
                curveView.yCoords[i] = bands[i].getYCoordinates();
            }
        }
        curveView.invalidate();
        curveLayout.addView(curveView);
    }

    /**
     * The gain is always stored and the full array always sent to onGainsChanged; bar, progress
     * cache, label and curve change only while the dialog is showing.
     */
    public void setBandGain(int band, float gain) {
        gains[band - 1] = gain;
        if (isShowing()) {
            // Inverse of progress * 2 - 8 with the cast applied before the division: 3.0 dB gives
            // (int) 11.0 / 2 = 5, which reads back as 2 dB, and -8 dB gives 0.
            int seekBarValue = (int) (8.0f + gain) / 2;
            String formatString = String.format("%.1f", gain) + context.getResources().getString(R.string.txt_abbreviation_decibel_label);
            bands[band - 1].setProgress(seekBarValue);
            bandProgress[band - 1] = seekBarValue;
            gainLabels[band - 1].setText(formatString);
            refreshCurve();
        }
        listener.onGainsChanged(gains);
    }

    /**
     * Builds a new dialog on each call; touching outside does not close it, but it stays
     * cancelable.
     */
    public void show() {
        // Create dialog with default style
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.context);
        View equalizerView = View.inflate(this.context, R.layout.dialog_equalizer, null);
        RelativeLayout dialogTitleBar = (RelativeLayout) equalizerView.findViewById(R.id.rl_title);
        equalizerView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_motiv_app_bg));
        dialogTitleBar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_tool_bar_bg));
        dlgBuilder.setView(equalizerView).setCancelable(true);
        this.dialog = dlgBuilder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the views are looked up, so isShowing() is already true when
        // the posted BandUpdateTasks run.
        this.dialog.show();
        //initialize instance variables
        this.bands = new EqualizerBar[5];
        this.gainLabels = new TextView[5];
        this.freqLabels = new TextView[5];
        this.curveLayout = (RelativeLayout) equalizerView.findViewById(R.id.rl_draw_path);
        this.curveView = new EqualizerCurveView(this.context);

        //create local views.
        TextView dialogTitle = (TextView) equalizerView.findViewById(R.id.dialogEqualizerTitle);
        TextView textViewDefault = (TextView) equalizerView.findViewById(R.id.textViewDefaultEqualizer);
        int[] bandIds = new int[]{R.id.seekBar_equalizer_band1, R.id.seekBar_equalizer_band2, R.id.seekBar_equalizer_band3, R.id.seekBar_equalizer_band4, R.id.seekBar_equalizer_band5};
        int[] bandLabelIds = new int[]{R.id.tv_eq_band_1, R.id.tv_eq_band_2, R.id.tv_eq_band_3, R.id.tv_eq_band_4, R.id.tv_eq_band_5};
        int[] bandFreqIds = new int[]{R.id.txt_equalizer_freq_band1, R.id.txt_equalizer_freq_band2, R.id.txt_equalizer_freq_band3, R.id.txt_equalizer_freq_band4, R.id.txt_equalizer_freq_band5};
        Button dialogDoneBtn = (Button) equalizerView.findViewById(R.id.btn_dialog_done);
        Button dialogResetBtn = (Button) equalizerView.findViewById(R.id.btn_dialog_reset);
        dialogResetBtn.setOnClickListener(this);
        dialogDoneBtn.setOnClickListener(this);
       //Initialize band controls
        for (int i = 0; i < 5; i++) {
            this.gainLabels[i] = (TextView) equalizerView.findViewById(bandLabelIds[i]);
            this.gainLabels[i].setTextColor(ContextCompat.getColor(this.context, R.color.color_app_branded));
            this.bands[i] = (EqualizerBar) equalizerView.findViewById(bandIds[i]);
            this.freqLabels[i] = (TextView) equalizerView.findViewById(bandFreqIds[i]);
            this.freqLabels[i].setTextColor(ContextCompat.getColor(this.context, R.color.color_text_secondary));
            this.bands[i].setOnSeekBarChangeListener(this);
            this.bands[i].setTheme(this.context);
            // Deferred through the bar's message queue, so each bar receives its stored gain only
            // after show() has wired all five bars.
            this.bands[i].post(new BandUpdateTask(this, i));
        }
        dialogTitle.setTextColor(ContextCompat.getColor(this.context, R.color.color_text_primary));
        textViewDefault.setTextColor(ContextCompat.getColor(this.context, R.color.color_text_secondary));
        dialogDoneBtn.setTextColor(ContextCompat.getColor(this.context, R.color.color_app_branded));
        dialogResetBtn.setTextColor(ContextCompat.getColor(this.context, R.color.color_app_branded));
        // Update freq label values
        for (int i = 0; i < 5; i++) {
            // Below 1000 Hz the whole number is printed, as 250; from 1000 up it is kHz with no
            // decimal when whole (2000 gives 2k) and one decimal otherwise (1500 gives 1.5k).
            this.freqLabels[i].setText(this.bandFrequencies[i] < 1000 ? String.format("%d", this.bandFrequencies[i]) : String.format(((double) (((float) this.bandFrequencies[i]) / 1000.0f)) == Math.floor((double) (((float) this.bandFrequencies[i]) / 1000.0f)) ? "%.0fk" : "%.1fk", (float) this.bandFrequencies[i] / 1000.0f));
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back sends the current gains and drops the dialog reference; returning false
                // lets the dialog handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    EqualizerDialog.this.listener.onGainsChanged(EqualizerDialog.this.gains);
                    EqualizerDialog.this.dialog = null;
                }

                return false;
            }
        });
    }

    /**
     * onBandChanged receives a 1-based band and one gain in dB; onGainsChanged receives all five
     * gains as the dialog's own array.
     */
    public interface EqualizerDialogListener {
        void onGainsChanged(float[] gains);

        void onBandChanged(int band, float gain);
    }
}
