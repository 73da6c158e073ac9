/*
 * Shows the presets stored under the app's data directory and handles what the detail screen
 * returns. onCreate reads optional mic, firmware and DSP version strings from the launch intent.
 * It builds the list UI on the presetUIBridge layout and a presenter around that UI and a
 * PresetFileLoader, then asks the presenter to load the Presets folder. onActivityResult acts only
 * on successful results for request 1001, by deleting, renaming or passing back a preset path. The
 * ui and presenter fields stay null until onCreate runs, and later handlers cast them to their
 * Impl classes.
 */
package com.galrera.motiv.video.presets.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import app.base.AppForegroundActivity
import app.logging.Logs
import app.usb.audio.AudioDeviceManager
import com.galrera.motiv.video.R
import app.preset.load.PresetFileLoader
import presets.list.presenter.PresetListPresenter
import presets.list.presenter.PresetListPresenterImpl
import app.presets.list.ui.PresetListUi
import app.presets.list.ui.PresetListUiImpl
import java.io.File

class PresetsListActivity : AppForegroundActivity(){

    var ui: PresetListUi? = null
    var presenter: PresetListPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presets_list)
        val extras = getIntent().extras
        // Each of these three values is null when the intent has no extras bundle or lacks the
        // key.
        val micName = if (extras != null) extras.getString("micName") else null
        val fwVersion = if (extras != null) extras.getString("fwVersion") else null
        val dspVersion = if (extras != null) extras.getString("dspVersion") else null

        this.ui = PresetListUiImpl(this, findViewById<LinearLayout>(R.id.presetUIBridge))
        val handler = PresetFileLoader(AudioDeviceManager.INSTANCE)
        this.presenter =
                PresetListPresenterImpl(ui as PresetListUiImpl, handler, micName,fwVersion, dspVersion)

        (presenter as PresetListPresenterImpl).micNames = resources.getStringArray(R.array.ary_preset_mics_str)
        // For a data directory of /data/user/0/x, the folder loaded below is
        // /data/user/0/x/Presets.
        val dataDir = applicationInfo.dataDir

        (presenter as PresetListPresenterImpl).loadPresetListFromPath(dataDir + File.separator + "Presets")
    }


    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1001 is the request code used when opening the preset details screen
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val extras = data.extras
                    val keys = extras!!.keySet()
                    // The branches run in order, so delete wins over rename, and rename wins over
                    // apply. Delete and apply need the matching value in any case, while rename
                    // only needs the key to be present.
                    if ("delete".equals(extras!!.getString("delete"), ignoreCase = true)) {
                        val presenter = this.presenter!! as PresetListPresenterImpl
                        val ui = presenter.presetUi as PresetListUiImpl
                        ui.presetUiView.deleteCurrentPreset()
                    } else if (keys.contains("rename")) {
                        val presenter = this.presenter!! as PresetListPresenterImpl
                        // If the rename key maps to null, the literal "rename" becomes the new
                        // name.
                        val newName = extras!!.getString("rename", "rename")
                        val ui = presenter.presetUi as PresetListUiImpl
                        val bridge = ui.presetUiView
                        bridge.renameCurrentPreset(newName)
                        bridge.resetList()
                    } else if ("apply".equals(extras!!.getString("apply"), ignoreCase = true)) {
                        val intent = Intent()
                        // Only presetPath is copied into the new result intent; every other extra
                        // from the detail screen is dropped.
                        intent.putExtra("presetPath", extras!!.getString("presetPath"))
                        // The chosen presetPath goes back to this activity's caller as a success.
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        Logs.logger.debug("PresetsListActivity", "onBackPressed")
        // super is not called, so the back press is left to dismissAndFinish on the list view.
        val impl = ui!! as PresetListUiImpl
        impl.presetUiView.dismissAndFinish()
    }
}
