/*
 * Shows one saved preset file's details in a list and offers apply, delete and rename actions
 * through confirmation dialogs. The view is inflated from XML, gets its host activity and the
 * connected mic's name and versions through setters, and then has a preset pushed in with
 * bindPreset. Every dialog reports back to one shared action listener. Apply and delete end by
 * setting a RESULT_OK intent on the activity and finishing it, while rename changes the file in
 * place and raises the renamed flag.
 */
package com.galrera.motiv.video.presets.presetsdetail.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import app.dialog.FileDialogs
import app.dialog.FileDialogs.DialogAction
import app.dialog.RecyclerDivider
import app.preset.details.DetailsMenuListener
import app.preset.details.PresetDetailsAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator

import com.galrera.motiv.video.R
import com.galrera.motiv.video.presets.common.PresetData
import com.galrera.motiv.video.presets.list.view.CustomLayoutManager

import java.io.File

/**
 * Requires onFinishInflate to run before setActivity or bindPreset, since both use views and the
 * adapter that are assigned there.
 */
class PresetDetailsUiView(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs), View.OnClickListener {

    /**
     * Null until bindPreset runs, so the adapter built during inflation starts without a preset.
     */
    @JvmField
    var presetData: PresetData? = null
    internal lateinit var activity: AppCompatActivity
    private lateinit var toolbar: Toolbar
    private lateinit var applyButton: Button
    private lateinit var deleteButton: Button
    private lateinit var renameButton: Button
    private lateinit var adapter: PresetDetailsAdapter

    private var applyDialog: AlertDialog? = null
    private var deleteDialog: AlertDialog? = null
    private var renameDialog: AlertDialog? = null

    /**
     * Set only after a rename succeeds; it is public so the host can read it.
     */
    @JvmField
    var renamed = false
    private var micFwVersion: String? = null
    private var micDspVersion: String? = null
    private var micName: String? = null

    companion object Factory {
        /**
         * The cast only succeeds if the root of preset_details_main is this class; the view is not
         * attached, so the caller must add it to the parent.
         */
        fun inflate(parent: ViewGroup): PresetDetailsUiView {
            val mainView = LayoutInflater.from(parent.context).inflate(R.layout.preset_details_main, parent, false) as PresetDetailsUiView

            return mainView
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        toolbar = findViewById(R.id.toolbar)
        toolbar.inflateMenu(R.menu.preset_details)
        // Menu clicks are handed to DetailsMenuListener along with this view.
        toolbar.setOnMenuItemClickListener(DetailsMenuListener(this))

        applyButton = findViewById<Button>(R.id.textview_preset_apply)
        deleteButton = findViewById<Button>(R.id.textview_preset_delete)
        renameButton = findViewById<Button>(R.id.textview_preset_rename)

        applyButton.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
        renameButton.setOnClickListener(this)

        val recyclerview = findViewById<RecyclerView>(R.id.recyclerview_details)

        recyclerview.layoutManager = CustomLayoutManager(context)
        recyclerview.itemAnimator = DefaultItemAnimator()
        recyclerview.setHasFixedSize(true)
        recyclerview.addItemDecoration(RecyclerDivider(context,
            ContextCompat.getDrawable(context, R.color.color_transparent)))

        // presetData is normally still null here; bindPreset later fills the same adapter.
        adapter = PresetDetailsAdapter(context, presetData)
        recyclerview.adapter = adapter
    }

    /**
     * Must be called after inflation, because the colour setup writes to the toolbar and the
     * activity's window.
     */
    fun setActivity(activity: AppCompatActivity) {
        this.activity = activity
        setActivityColorAttributes()
    }

    private fun setActivityColorAttributes() {
        val tintColor = ContextCompat.getColor(context, R.color.color_tool_bar_bg)
        val bgColor = ContextCompat.getColor(context, R.color.color_motiv_app_bg)
        val statusBarColor = ContextCompat.getColor(context, R.color.color_status_bar_bg)

        setBackgroundColor(bgColor)
        toolbar.setBackgroundColor(tintColor)
        activity.window.statusBarColor = statusBarColor
    }

    fun setCurrentMicName(micName: String) {
        this.micName = micName
    }

    fun setMicDSPVersion(micDSPVersion: String) {
        micDspVersion = micDSPVersion
    }

    fun setMicFWVersion(micFWVersion: String) {
        micFwVersion = micFWVersion
    }

    /**
     * Replaces the adapter's preset, rows and titles together, so the row titles always follow the
     * key order of the details map.
     */
    fun bindPreset(presetDetails: PresetData) {
        presetData = presetDetails

        adapter.apply {
            presetData = presetDetails
            details = buildDetails(presetDetails)
            rowTitles = details.keys.toList()
            notifyDataSetChanged()
        }

        updateToolbarTitle()

        // The mic names are compared ignoring case, so "MV7" matches "mv7"; a null micName matches
        // only a null preset mic name. A mismatch greys the apply button to half alpha and
        // disables it.
        val compatible = micName.equals(presetDetails.micName, true)
        applyButton.isEnabled = compatible
        applyButton.alpha = if (compatible) 1.0f else 0.5f
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.textview_preset_apply -> {
                // A second, stricter check than the name match in bindPreset: both firmware and
                // DSP version strings must be exactly equal. Otherwise an information dialog with
                // NO_OP is shown and nothing is applied.
                val compatible = micFwVersion == presetData!!.fwVersion &&
                        micDspVersion == presetData!!.dspVersion
                if (!compatible) {
                    FileDialogs.instance.showMessageDialog(context, listOf(
                        resources.getString(R.string.txt_preset_incompatible),
                        resources.getString(R.string.txt_preset_incompatible_message),
                        resources.getString(R.string.txt_ok_button))
                        .toTypedArray(), actionListener, DialogAction.NO_OP)
                } else {
                    // The string array is read as title, message, positive label and cancel label;
                    // the info dialogs pass only three entries.
                    applyDialog = FileDialogs.instance.showMessageDialog(context, listOf(
                        resources.getString(R.string.txt_apply_preset),
                        String.format(resources.getString(R.string.txt_apply_presets_msg), presetData!!.presetName),
                        resources.getString(R.string.txt_yes_button),
                        resources.getString(R.string.txt_cancel_button))
                        .toTypedArray(), actionListener, DialogAction.APPLY)
                }
            }
            R.id.textview_preset_delete -> {
                deleteDialog = FileDialogs.instance.showMessageDialog(context, listOf(
                    resources.getString(R.string.txt_delete_preset_title),
                    String.format(resources.getString(R.string.txt_delete_x_confirmation_message),
                        presetData!!.presetName),
                    resources.getString(R.string.txt_delete_button),
                    resources.getString(R.string.txt_cancel_button))
                    .toTypedArray(), actionListener, DialogAction.DELETE)
            }
            R.id.textview_preset_rename -> showRenameDialog()
        }
    }

    /**
     * Shared by every dialog in this view. A RENAME action reopens the rename dialog, so after an
     * invalid or duplicate name message the user gets the rename prompt again.
     */
    private val actionListener = object: FileDialogs.DialogListener {
        override fun onActionClick(view: View, action: DialogAction) {
            when (action) {
                DialogAction.DELETE -> {
                    deletePreset()
                    dismissDeleteDialog()
                }
                DialogAction.RENAME -> {
                    startRename()
                }
                DialogAction.APPLY -> {
                    // The applied preset is recorded in preferences before applyPreset finishes
                    // the activity.
                    saveAppliedPreset()
                    applyPreset()
                }
                else -> {
                    // NO_OP and any other action only close the delete dialog, if it is showing.
                    dismissDeleteDialog()
                }
            }
        }

        override fun onNegativeClick(view: View) {
        }
    }

    private fun saveAppliedPreset() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        // The stored key is the plain concatenation of folder and name, the same full path that
        // applyPreset returns.
        editor.putString("Applied Preset", presetData!!.filePath + presetData!!.presetName)
        editor.putBoolean("Is Applied Preset", true)
        editor.apply()
    }

    /**
     * Only the flag is cleared; the "Applied Preset" path string stays in preferences.
     */
    fun clearAppliedPreset() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        editor.putBoolean("Is Applied Preset", false)
        editor.apply()
    }

    private fun dismissDeleteDialog() {
        hideDeleteDialog()
    }

    private fun deletePreset() {
        deletePresetFile()
    }

    private fun hideDeleteDialog() {
        deleteDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    private fun startRename() {
        showRenameDialog()
    }

    private fun deletePresetFile() {
        val fileLocation = presetData!!.filePath + presetData!!.presetName

        val file = File(fileLocation)
        // If the delete fails, the activity stays open, and the listener then just dismisses the
        // delete dialog.
        val deleted: Boolean = file.delete()
        if (deleted) {
            val data = Intent()
            data.putExtra("delete", "delete")
            // The "delete" extra tells the caller which action produced RESULT_OK.
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()
        }
    }

    private val renameListener = object: FileDialogs.RenameListener {
        override fun onInvalidName(text: String?, action: DialogAction) {
            val str =
                if (text!!.contains(File.separator, false)) {
                    resources.getString(R.string.txt_cannot_rename_file_title)
                } else {
                    resources.getString(R.string.txt_filename_invalid_title)
                }

            FileDialogs.instance.showMessageDialog(context, listOf(str,
                text,
                context.getString(R.string.txt_ok_button)).toTypedArray(),
                    actionListener, action)
        }

        override fun onNameValid(view: View, name: String, action: DialogAction) {
            val filePath = presetData!!.filePath

            filePath?.let {
                // filePath is the preset folder. renamePreset then checks its listing again,
                // ignoring case.
                val presetDir = File(filePath)
                val file = File(presetDir, name)

                // This exact-case check catches a direct clash before renamePreset makes its own
                // case-insensitive pass.
                if (file.exists()) {
                    FileDialogs.instance.showMessageDialog(context, listOf(
                        resources.getString(R.string.txt_filename_duplicate_title),
                        resources.getString(R.string.txt_filename_duplicate_message),
                        resources.getString(R.string.txt_ok_button)).toTypedArray(),
                        actionListener, action)

                    // Returning here stops the rename; dismissing the message with RENAME reopens
                    // the rename dialog.
                    return
                }
            }

            renamePreset(name, presetData!!.presetName, filePath)
        }

        override fun onCancel(dialog: AlertDialog, name: String) {
            dialog.dismiss()
        }
    }

    /**
     * Dismisses every dialog that is still showing before finishing the activity, so no dialog
     * outlives it.
     */
    public fun close() {
        applyDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        hideDeleteDialog()

        renameDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        activity.finish()
    }

    //region Utilities

    public fun applyPreset() {
        val data = Intent()
        data.putExtra("apply", "apply")
        // filePath is expected to end with a separator, since it is joined directly to the name,
        // for example "/presets/" + "Live" gives "/presets/Live".
        data.putExtra("presetPath", presetData!!.filePath + presetData!!.presetName)
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    private fun showRenameDialog() {
        // The fifth entry, the current preset name, is passed along with the title, message and
        // button labels so the dialog can use it as the starting text.
        renameDialog = FileDialogs.instance.showRenameDialog(context, listOf(
            resources.getString(R.string.txt_rename_preset_title),
                resources.getString(R.string.txt_rename_preset_message),
                resources.getString(R.string.txt_rename_action),
                resources.getString(R.string.txt_cancel_button),
                presetData!!.presetName).toTypedArray(),
                    renameListener, DialogAction.RENAME)
    }

    private fun updateToolbarTitle() {
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.text = presetData!!.presetName
    }

    /**
     * Both paths are built by direct concatenation, so path must end with a separator. Any
     * existing file whose name matches newName ignoring case, for example "live" against "Live",
     * blocks the rename.
     */
    fun renamePreset(newName: String, oldName: String?, path: String?) {
        //check to see if the preset already exists
        val newPath = StringBuilder(path!!).append(newName).toString()
        val oldPath = "$path$oldName"

        for (file in File(path).listFiles()) {
            if (file.name.equals(newName, true)) {
                FileDialogs.instance.showMessageDialog(context, listOf(
                    resources.getString(R.string.txt_cannot_rename_file_title),
                    resources.getString(R.string.txt_filename_duplicate_message),
                    resources.getString(R.string.txt_ok_button)).toTypedArray(),
                actionListener, DialogAction.RENAME)

                return
            }
        }

        val file = File(newPath)
        // The local result shadows the field, which is why the field is written as this.renamed
        // below.
        val renamed = File(oldPath).renameTo(file)

        if (renamed) {
            // The preset's name, the toolbar title and the flag change only after the file system
            // rename succeeds; on failure nothing is updated.
            presetData!!.presetName = newName
            updateToolbarTitle()
            this.renamed = true
        }
    }

    //endregion
}
