/*
 * Builds custom dialogs from inflated layouts that the user can't dismiss with back or an outside
 * touch, and reports button clicks to listeners the caller supplies. Callers pass the labels as a
 * positional String array, plus an action that is handed back to the listener unchanged. The
 * message dialog forwards clicks to a DialogListener. The rename dialog checks the typed name with
 * validateFileName and tells a RenameListener whether the name was valid, invalid or cancelled.
 * Each dialog is shown before it is returned.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;

import com.galrera.motiv.video.R;

/**
 * Shared through the static instance, which the rename dialog also uses to call validateFileName.
 */
public final class FileDialogs {
    public static final FileDialogs instance = new FileDialogs();

    /**
     * Tag that is handed back to listeners unchanged; neither dialog method branches on it.
     */
    public enum DialogAction {
        SAVE, DELETE, RENAME,
        NO_OP, OVERWRITE, APPLY
    }

    public interface DialogListener {
        public void onActionClick(View v, DialogAction action);
        public void onNegativeClick(View v);
    }

    public interface RenameListener {
        public void onNameValid(View v, String name, DialogAction action);
        public void onInvalidName(String errMessage, DialogAction action);
        public void onCancel(AlertDialog dialog, String name);
    }

    FileDialogs() {}

    /**
     * text holds the title, message and positive label, plus an optional negative label, so it
     * needs at least three entries.
     */
    @SuppressLint({"InflateParams", "NewApi"})
    public AlertDialog showMessageDialog(@NonNull final Context context,
                               @NonNull final String[] text,
                               @NonNull final FileDialogs.DialogListener dialogListener,
                               @NonNull final FileDialogs.DialogAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v =  inflater.inflate(R.layout.dialog_alert, null);

        builder.setView(v);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        TextView title = v.findViewById(R.id.textTitle);
        TextView msg = v.findViewById(R.id.textMessage);
        Button negativeButton = v.findViewById(R.id.buttonNegative);
        Button positiveButton = v.findViewById(R.id.buttonPositive);

        // An empty title hides the title view and restyles the message to stand alone, so {"",
        // "Saved", "OK"} shows only the message and an OK button.
        boolean customTitle = text[0].isEmpty();
        if (customTitle) {
            title.setVisibility(View.GONE);
            msg.setTextAppearance(R.style.DialogMessage_Custom);
        } else {
            title.setText(text[0]);
        }

        msg.setText(text[1]);
        positiveButton.setText(text[2]);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener runs before dismiss and receives the clicked button and the action
                // given to this method.
                dialogListener.onActionClick(v, action);
                dialog.dismiss();
            }
        });

        // Only a fourth entry makes the negative button visible and attaches its listener; with
        // three entries no negative listener is set.
        if (text.length > 3) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(text[3]);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialogListener.onNegativeClick(v);
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
        return dialog;
    }

    /**
     * Returns an empty string for an acceptable name and a localized reason otherwise. The trimmed
     * name is checked for being empty, then for a leading slash, then for a leading period, so "
     * .x" gives the leading-period message. name must not be null.
     */
    public String validateFileName(final Context context, final String name) {
        Resources r = context.getResources();
        String errMessage;
        if (TextUtils.isEmpty(name.trim())) {
            errMessage = r.getString(R.string.txt_filename_empty_message);
        } else if (name.trim().startsWith("/")) {
            errMessage = r.getString(R.string.txt_filename_slash_character_message);
        } else if (name.trim().startsWith(".")) {
            errMessage = r.getString(R.string.txt_filename_leading_period_message);
        } else {
            errMessage = "";
        }

        return errMessage;
    }

    /**
     * Uses the same array layout, but text[3] is the required negative label and text[4] is the
     * prefilled name, so text needs at least five entries.
     */
    @SuppressLint("InflateParams")
    public AlertDialog showRenameDialog(
            @NonNull final Context context,
            @NonNull final String[] text,
            @NonNull final FileDialogs.RenameListener renameListener,
            @NonNull final FileDialogs.DialogAction action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.rename_dialog, null);

        builder.setView(v);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        TextView title = v.findViewById(R.id.textTitle);
        TextView msg = v.findViewById(R.id.textMessage);
        final EditText nameInput = v.findViewById(R.id.editTextName);
        Button positiveButton = v.findViewById(R.id.buttonPositive);
        Button negativeButton = v.findViewById(R.id.buttonNegative);

        title.setText(text[0]);
        msg.setText(text[1]);
        positiveButton.setText(text[2]);
        negativeButton.setText(text[3]);
        nameInput.setText(text[4]);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The name is trimmed before validation and is passed to onNameValid in that
                // trimmed form.
                String name = nameInput.getText().toString().trim();
                String errMessage = instance.validateFileName(context, name);
                if (!errMessage.equals("")) {
                    // The dialog is dismissed in both branches before the listener runs, so an
                    // invalid name does not leave it open for correction.
                    dialog.dismiss();
                    renameListener.onInvalidName(errMessage, action);
                } else {
                    dialog.dismiss();
                    renameListener.onNameValid(v, name, action);
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel still reports the trimmed current text, together with the dismissed
                // dialog.
                String name = nameInput.getText().toString().trim();
                dialog.dismiss();
                renameListener.onCancel(dialog, name);
            }
        });

        dialog.show();
        return dialog;
    }
}
