/*
 * Opens one preset file for viewing. start packs the folder path, file name, mic name and the DSP
 * and firmware versions into an intent, then launches this screen under request code 1001, which
 * PresetsListActivity checks in onActivityResult. onCreate reads those same keys back and builds
 * the details UI on presetDetailsUIBridge. It wraps that UI and a PresetFileLoader in a
 * DetailsPresenterImpl, then loads the file. The extra key names must stay identical in start and
 * onCreate.
 */
package com.galrera.motiv.video.presets.presetsdetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.base.AppForegroundActivity
import app.usb.audio.AudioDeviceManager
import com.galrera.motiv.video.R
import presets.details.handler.PresetFileLoader
import presets.details.presenter.DetailsPresenter
import presets.details.presenter.DetailsPresenterImpl
import app.preset.details.DetailsUiImpl

class PresetDetailActivity : AppForegroundActivity() {

    var presenter: DetailsPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preset_details)
        val extras = getIntent().getExtras()
        // With a null default, each getString returns null for a missing key.
        val micName = extras!!.getString("micName", null)
        val presetLocation = extras!!.getString("presetFolderPath", null)
        val presetFileName = extras!!.getString("fileName", null)
        val dspVersion = extras!!.getString("dspVersion", null)
        val fwVersion = extras!!.getString("fwVersion", null)
        val details = findViewById<View>(R.id.presetDetailsUIBridge) as LinearLayout
        val ui = DetailsUiImpl(this, details)
        val dataHandler = PresetFileLoader(AudioDeviceManager.INSTANCE)
        presenter = DetailsPresenterImpl(ui, dataHandler, dspVersion, fwVersion, micName)

        // The load goes through the presenter's detailsHandler, cast to PresetFileLoader to reach
        // loadPresetFromPath, rather than through the local dataHandler.
        val loader =
                (presenter as DetailsPresenterImpl).detailsHandler as PresetFileLoader
        loader.loadPresetFromPath(presetLocation, presetFileName)
    }

    companion object {

        fun start(
                from: AppCompatActivity?,
                presetPath: String,
                fileName: String?,
                dspVersionNo: String?,
                fwVersionNo: String?,
                micName: String?
        ) {
            val intent = Intent(from, PresetDetailActivity::class.java)
            intent.putExtra("micName", micName)
            intent.putExtra("presetFolderPath", presetPath)
            intent.putExtra("fileName", fileName)
            intent.putExtra("dspVersion", dspVersionNo)
            intent.putExtra("fwVersion", fwVersionNo)
            // The calling activity gets this screen's result under code 1001.
            from!!.startActivityForResult(intent, 1001)
        }
    }
}
