/*
 * Builds the tutorial card in code as a vertical column of a title, a text and two buttons inside
 * a Dialog, then wraps that dialog's show, visibility check and dismissal. The close and finish
 * buttons each get a listener built with this instance.
 */
package com.galrera.motiv.video.mainscreen.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.ui.CardsCloseListener;
import app.camera.ui.CardsFinishListener;

import com.galrera.motiv.video.R;

/**
 * The welcome cards shown over the main screen on the first start; closing or finishing them
 * ends the tutorial.
 */
public class TutorialCards {

    public final Dialog dialog;

    public TutorialCards(MainView view) {
        Context context = view.getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to whole pixels, so at density 2.0 the padding is 32 px and at 1.5 it is
        // 24 px.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(R.string.main_tutorial_title);
        title.setTextSize(20);
        TextView text = new TextView(context);
        text.setText(R.string.main_tutorial_text);
        Button close = new Button(context);
        close.setText(R.string.main_tutorial_close);
        // The listener receives this object while the constructor is still running, so dialog is
        // still null at this point and only gets its value at the end.
        close.setOnClickListener(new CardsCloseListener(this));
        Button finish = new Button(context);
        finish.setText(R.string.main_tutorial_finish);
        finish.setOnClickListener(new CardsFinishListener(this));
        card.addView(title);
        card.addView(text);
        card.addView(close);
        card.addView(finish);
        dialog = new Dialog(context);
        // The card fills the dialog's width, and its height wraps the four stacked views.
        dialog.setContentView(card, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Dismisses only while visible, so calling finish on a hidden or already dismissed card does
     * nothing.
     */
    public void finish() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
