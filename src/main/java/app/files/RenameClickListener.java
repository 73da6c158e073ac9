/*
 * Handles the confirm button of a rename dialog: it checks the typed name and either passes it to
 * the manager's rename or shows an invalid-name message, then dismisses the rename dialog in
 * either case.
 */
package app.files;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.dialog.FileDialogs;
import app.files.model.VideoFile;

import com.galrera.motiv.video.R;

public class RenameClickListener implements View.OnClickListener {

     public final FileManager manager;
     public final VideoFile file;
     public final EditText nameInput;
     public final AlertDialog dialog;

    public RenameClickListener(FileManager manager, EditText nameInput, VideoFile file, AlertDialog dialog) {
        this.manager = manager;
        this.nameInput = nameInput;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (this.manager.isValidName(this.nameInput.getText().toString())) {
            this.manager.rename(this.file, this.nameInput.getText().toString());
        } else {
            // The message dialog reuses the manager's listener with NO_OP, so closing it changes
            // nothing.
            FileDialogs.instance.showMessageDialog(manager.activity, new String[]{this.manager.activity.getResources().getString(R.string.txt_cannot_rename_file_title), this.manager.activity.getResources().getString(R.string.txt_filename_invalid_title), this.manager.activity.getResources().getString(R.string.txt_ok_button)}, this.manager.listener, FileDialogs.DialogAction.NO_OP);
        }
        // Runs in both branches, so an invalid name closes the rename dialog too.
        this.dialog.dismiss();
    }
}
