/*
 * A compound view for choosing the microphone stereo mode and stereo width, each shown as a
 * button. setStereoMode and setAngle store a value and put its label on the matching button. The
 * width button is visible only in LR_STEREO mode. Tapping either button calls showMenu with that
 * button's menu resource, which builds a new n0 anchored on the button and registers this view,
 * which implements both n0 interfaces, in its fields c and d. The getters return the last values
 * passed to the setters.
 */
package com.galrera.motiv.video.micsetup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrera.motiv.video.R;

import g.g_2;

import i.n0;

import mic.MicSettings;

/**
 * Mic setup view with buttons for choosing the stereo mode and the stereo width.
 */
public class AccessibilityPolarPatternView extends LinearLayout implements
        View.OnClickListener,
        n0.b_2,
        n0.a_2 {
    public PolarPatternListener polarPatternListener;

    /**
     * Replaced on every showMenu call, so it holds only the most recent popup.
     */
    public n0 popupMenu;
    public Button stereoModeButton;
    public Button stereoWidthButton;
    /**
     * Kept from the constructor and used for every label string lookup.
     */
    public final Context context;
    public MicSettings.StereoMode stereoMode;
    public int angle;

    public AccessibilityPolarPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Passing this as the root attaches the layout's children to this LinearLayout, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.view_accessibility_polar_pattern, this);

        stereoModeButton = findViewById(R.id.stereoModeButton);
        stereoWidthButton = findViewById(R.id.stereoWidthButton);

        // Both buttons share onClick, which dispatches on the view ID.
        stereoModeButton.setOnClickListener(this);
        stereoWidthButton.setOnClickListener(this);
    }

    public final void setStereoMode(MicSettings.StereoMode stereoMode) {
        this.stereoMode = stereoMode;
        // currentButton is the same object as stereoModeButton, so the LR_STEREO case, which uses
        // the field directly, updates the same button. A null mode throws NullPointerException at
        // the enum switch, and a constant with no case leaves both buttons unchanged.
        TextView currentButton = stereoModeButton;
        switch (stereoMode) {
            case LR_STEREO: {
                stereoModeButton.setText(context.getString(R.string.txt_stereo_width_label));
                // Only LR_STEREO shows the width button. The other three modes use GONE, so the
                // hidden button also takes no layout space.
                stereoWidthButton.setVisibility(VISIBLE);
                break;
            }
            case MONO: {
                currentButton.setText(context.getString(R.string.txt_pattern_mono_cardioid));
                stereoWidthButton.setVisibility(GONE);
                break;
            }
            case BI_DIRECTIONAL: {
                currentButton.setText(context.getString(R.string.txt_pattern_mono_bidirectional));
                stereoWidthButton.setVisibility(GONE);
                break;
            }
            case MS_RAW: {
                currentButton.setText(context.getString(R.string.txt_pattern_raw_mid_side));
                stereoWidthButton.setVisibility(GONE);
                break;
            }
        }
    }

    /**
     * Sets the angle of the previous stereo width used
     * and updates the button text accordingly
     **/
    public final void setAngle(int angle) {
        this.angle = angle;
        // The angle may come as degrees from 60 to 135 in steps of 15, or as an index from 0 to 5.
        // Both forms map to the same labels; for example, 2 and 90 both show the 90-degree text.
        // Any other value is stored in angle but leaves the button text unchanged.
        TextView currentButton = stereoWidthButton;
        switch (angle) {
            case 60: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_60_degrees));
                break;
            }
            case 75: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_75_degrees));
                break;
            }
            case 90: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_90_degrees));
                break;
            }
            case 105: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_105_degrees));
                break;
            }
            case 120: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_120_degrees));
                break;
            }
            case 135: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_135_degrees));
                break;
            }
            case 0: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_60_degrees));
                break;
            }
            case 1: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_75_degrees));
                break;
            }
            case 2: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_90_degrees));
                break;
            }
            case 3: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_105_degrees));
                break;
            }
            case 4: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_120_degrees));
                break;
            }
            case 5: {
                currentButton.setText(context.getString(R.string.txt_mv88_stere_135_degrees));
                break;
            }
        }
    }

    public int getAngle() {
        return angle;
    }

    public MicSettings.StereoMode getStereoMode() {
        return this.stereoMode;
    }

    /**
     * A new popup is anchored on the tapped button. g_2 inflates menuRes into the popup's field a,
     * and this view is set in fields c and d before b.e() is called.
     */
    public final void showMenu(View anchor, int menuRes) {
        popupMenu = new n0(context, anchor);

        new g_2(context).inflate(menuRes, popupMenu.a);
        popupMenu.c = this;
        popupMenu.d = this;

        popupMenu.b.e();
    }

    @Override
    public final void onClick(View view) {
        // Views with any other ID are ignored.
        switch (view.getId()) {
            case R.id.stereoModeButton: {
                showMenu(view, R.menu.menu_stereo_mode);
                break;
            }
            case R.id.stereoWidthButton: {
                showMenu(view, R.menu.menu_stereo_width);
                break;
            }
        }
    }

    public void setListener(PolarPatternListener listener) {
        polarPatternListener = listener;
    }

    public interface PolarPatternListener {
    }
}
