/*
 * Turns a PresetData into an ordered list of label and value rows and shows them in a
 * RecyclerView. buildDetails reads the preset and the label id arrays and fills a LinkedHashMap
 * keyed by localized row titles, and rowTitles copies its keys so each position maps to one title.
 * onCreateViewHolder inflates a single row layout for every position. onBindViewHolder picks how
 * to draw a row by matching its title against resource strings, showing an equalizer curve, a
 * monitor mix control, an SM7B image with text, or plain text. details, rowTitles and presetData
 * have to stay in step, because binding reads presetData again for some rows.
 */
package app.preset.details

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.audio.dsp.AudioDeviceController

import com.galrera.motiv.video.R
import com.galrera.motiv.video.micsetup.view.CustomEqualizerView
import com.galrera.motiv.video.micsetup.view.MonitorMixPreviewButton
import com.galrera.motiv.video.presets.common.PresetData

/**
 * adapter class to display the preset details page
 */
class PresetDetailsAdapter(private val context: Context, var presetData: PresetData?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Cached once, so every label lookup in buildDetails uses the resources of the context the
     * adapter was created with.
     */
    private val resources: Resources = context.resources

    /**
     * Tone labels for MV7 auto modes, indexed by the auto mode number modulo 3, so modes two to
     * four and five to seven share the same three labels.
     */
    private val autoModeLabelIds = intArrayOf(
            (R.string.txt_auto_natural),
            (R.string.txt_auto_darker),
            (R.string.txt_auto_brighter)
    )

    /**
     * Indexed by the ordinal of presetData.sm7Eq, so its order must match the EqPreset constants
     * and the order of sm7bEqImageIds.
     */
    private val sm7bEqLabelIds = intArrayOf(
            R.string.txt_equalizer_gain_zero,
            R.string.txt_eq_hp_txt,
            R.string.txt_eq_presense_txt,
            R.string.txt_eq_hp_presence_txt
    )

    /**
     * Picked with the same ordinal as sm7bEqLabelIds, so the image and the text of the SM7B EQ row
     * describe the same preset.
     */
    private val sm7bEqImageIds = intArrayOf(
            R.drawable.sm7b_flat_inactive,
            R.drawable.sm7b_75_minus_6db_inactive,
            R.drawable.sm7b_plus_3db_inactive,
            R.drawable.sm7b_75_plus_3db_inactive
    )

    // Built after the label id arrays, which buildDetails reads
    var details: LinkedHashMap<String, String> = buildDetails(presetData)

    /**
     * Row order follows the insertion order of details, so position n shows the n-th row added in
     * buildDetails. Reassigning presetData alone does not rebuild them; bindPreset sets details and
     * rowTitles again.
     */
    var rowTitles: List<String> = details.keys.toList()

    /**
     * class to handle the preset detail view
     */
    inner class DetailViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Each row layout holds all five views; onBindViewHolder shows only the ones that suit the
        // row's title.
        val titleView: TextView
        val valueView: TextView
        val equalizerView: CustomEqualizerView
        val monitorMixView: MonitorMixPreviewButton
        val sm7bImageView: ImageView

        init {
            titleView = view.findViewById(R.id.textview_row_title)
            valueView = view.findViewById(R.id.txt_row_value)
            equalizerView = view.findViewById(R.id.view_equalizer_summary)
            monitorMixView = view.findViewById(R.id.monitor_mix_ui)
            sm7bImageView = view.findViewById(R.id.sm7b_eq_image)
            // Makes the row take touches even though the adapter sets no click listener on it.
            view.isClickable = true
        }
    }

    /**
     * build the detail data from the given preset
     */
    fun buildDetails(presetData: PresetData?): LinkedHashMap<String, String> {
        // A LinkedHashMap keeps insertion order, which becomes the row order on screen; adding a
        // key that is already present replaces its value but leaves its original position.
        val details: LinkedHashMap<String, String> = LinkedHashMap()

        // A null preset returns an empty map, so the list has no rows.
        if (presetData != null) {

            val micName = presetData.micName

            // True only for an MV7, matched ignoring case, in mode 1; the gain, limiter and
            // compressor rows below use it to allow an MV7 in that mode.
            val connectSM7B = micName.equals(resources.getString(R.string.txt_mv7), true) &&
                    presetData.mode == 1

            // Add microphone name
            val keyMicName = resources.getString(R.string.txt_preset_detail_mic)
            // Throws if micName is null, so a non-null preset must carry a mic name.
            details[keyMicName] = micName!!

            if (presetData.hasMicGain) {
                // Shown for any mic other than an MV7, and for an MV7 only in mode 1.
                if (!micName.equals(resources.getString(R.string.txt_mv7), true) || connectSM7B) {
                    val keyMicGain = resources.getString(R.string.txt_preset_detail_mic_gain)

                    // The gain is rounded to one decimal before being placed in the format with
                    // the decibel label, so a gain of 3.25 is shown as 3.2 or 3.3 as the default
                    // locale's formatting rounds it.
                    val valueMicGain = String.format(resources.getString(R.string.mic_gain_format),
                            String.format("%.1f", presetData.gain),
                            resources.getString(R.string.txt_abbreviation_decibel_label))

                    details[keyMicGain] = valueMicGain
                }
            }

            if (presetData.hasMonitorMix) {
                val keyMonitorMix = resources.getString(R.string.txt_monitor_mix_label)
                // The text value is only a placeholder; onBindViewHolder matches this title and
                // draws the monitor mix control from presetData instead.
                details[keyMonitorMix] = presetData.monitorMix.toString()
            }

            // Add mode or mic position
            val key: String
            val value: String
            // Zero-based index of the mode; mode 1 gives 0 and mode 0 gives -1.
            val modeNumber = presetData.mode - 1

            // Get the mode as string
            val mode = presetData.modeStr

            // Check if mic name is MV7, then get the Auto mode
            if (presetData.micName.equals(resources.getString(R.string.txt_mv7), true)) {

                // For an MV7 every mode other than 1 is an auto mode and adds two rows, mic
                // position and tone.
                if (presetData.mode != 1) {

                    // Add mic position
                    val autoModeNumber = modeNumber - 1
                    // autoModeNumber is mode minus 2: mode 3 gives 1, which is below 3 so the
                    // position is near, and tone index 1 picks txt_auto_darker; mode 5 gives 3, so
                    // the position is far and tone index 0 picks txt_auto_natural.
                    val micPosition: String = if (autoModeNumber < autoModeLabelIds.size) {
                        resources.getString(R.string.txt_auto_near)
                    } else {
                        resources.getString(R.string.txt_auto_far)
                    }

                    details[resources.getString(R.string.txt_mic_position_label)] = micPosition

                    // get the mode as string
                    value = resources.getString(autoModeLabelIds[autoModeNumber % autoModeLabelIds.size])
                    key = resources.getString(R.string.txt_tone_label)
                } else {
                    value = resources.getString(R.string.txt_mode_manual)
                    key = resources.getString(R.string.txt_preset_detail_mode)
                }
            } else {
                // Other mics pick their mode labels from an array chosen by whether the name
                // matches txt_mv5.
                val modeStringArray = if (presetData.micName.equals(resources.getString(R.string.txt_mv5), true)) {
                    resources.getStringArray(R.array.array_mv5_mode_str)
                } else {
                    resources.getStringArray(R.array.array_mv_mode_str)
                }

                // Get the mode as a string
                value = if (modeNumber >= 0 && modeNumber < modeStringArray.size) {
                    // Reached only when modeNumber is within the array, so mode 2 picks the
                    // array's second entry.
                    modeStringArray[modeNumber ]
                } else {
                    // Any mode outside the array, such as mode 0 giving -1, falls back to the flat
                    // label.
                    resources.getString(R.string.txt_preset_detail_mode_flat)
                }

                key = resources.getString(R.string.txt_preset_detail_mode)
            }
            // The mode row is added after the mic position row, so for an auto-mode MV7 the
            // position is listed above the tone.
            details[key] = value

            // Add SM7B EQ
            if (connectSM7B && presetData.sm7Eq != AudioDeviceController.EqPreset.UNKNOWN) {
                // UNKNOWN is left out by the check above, so the ordinal stays within the four
                // entries of sm7bEqLabelIds.
                val eqModeStr = resources.getString(sm7bEqLabelIds[presetData.sm7Eq.ordinal])
                val keySm7bEq = resources.getString(R.string.txt_preset_detail_sm7b_eq)
                details[keySm7bEq] = eqModeStr
            }

            // Add Stereo fields
            if (presetData.stereoMode != AudioDeviceController.StereoMode.UNKNOWN) {
                val stereoModeLabels = resources.getStringArray(R.array.array_stereo_mode_str)
                // Each stereo mode's label is taken from the string array at the enum's ordinal.
                var stereoMode = stereoModeLabels[presetData.stereoMode.ordinal]
                if (presetData.stereoMode == AudioDeviceController.StereoMode.LR_STEREO) {
                    // For LR_STEREO the label is replaced by the width label plus the text between
                    // the first and second underscore of the stereoWidth name and a degree sign,
                    // so a name such as W_60 yields 60°; a name with no underscore would throw.
                    stereoMode = "${resources.getString(R.string.txt_stereo_width_label)} - ${presetData.stereoWidth.toString().split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]}\u00B0"
                }
                val keyStereoMode = resources.getString(R.string.txt_preset_detail_stereo)
                details[keyStereoMode] = stereoMode
            }

            // Add Limiter
            if (!micName.equals(resources.getString(R.string.txt_mv7), true) || connectSM7B) {
                // Any limiter value other than ON is shown as off, including UNKNOWN.
                val limiterValue = if (presetData.limiter == AudioDeviceController.Switch.ON) {
                    resources.getString(R.string.txt_on_label)
                } else {
                    resources.getString(R.string.txt_off_label)
                }
                val keyLimiter = resources.getString(R.string.txt_preset_detail_mic_limiter_label)
                details[keyLimiter] = limiterValue
            }

            // Add Compressor
            if (!micName.equals(resources.getString(R.string.txt_mv7), true) || connectSM7B) {
                if (presetData.compressor != AudioDeviceController.CompressorMode.UNKNOWN) {
                    val keyCompressor = resources.getString(R.string.txt_preset_detail_mic_compressor_label)
                    val compressorMicName = presetData.micName!!
                    val compressor = presetData.compressor
                    // An MV88+ or an MV7 uses the four-level label array; every other mic uses the
                    // mono array, with the compressor's ordinal picking the entry in both.
                    val compressorLabels = if (!compressorMicName.equals(resources.getString(R.string.txt_mv88plus), true)
                            && !compressorMicName.equals(resources.getString(R.string.txt_mv7), true)) {
                        resources.getStringArray(R.array.array_mono_compressor_str)
                    } else {
                        resources.getStringArray(R.array.array_four_levels_compressor_str)
                    }
                    val compressorValue = compressorLabels[compressor!!.ordinal]
                    details[keyCompressor] = compressorValue
                }
            }

            // Add HPF
            if (presetData.hpf != AudioDeviceController.HpfMode.UNKNOWN) {
                val keyHpf = resources.getString(R.string.txt_preset_detail_hpf)
                var valueHpf: String
                valueHpf = if (presetData.hpf != AudioDeviceController.HpfMode.HPF_OFF) {
                    val hpfStringArray = resources.getStringArray(R.array.ary_hpf_str)
                    // Only the digits of the array entry are kept and parsed, so an entry such as
                    // 75 Hz gives 75, which is then placed in the HPF format.
                    val hpfValue = hpfStringArray[presetData.hpf!!.ordinal].filter { it.isDigit() }.toInt()
                    String.format(resources.getString(R.string.txt_hpf_format), String.format("%d", hpfValue))
                } else {
                    resources.getString(R.string.txt_off_label)
                }
                details[keyHpf] = valueHpf
            }

            //Add Stereo Swap row
            if (presetData.stereoMode == AudioDeviceController.StereoMode.LR_STEREO) {
                // The left-right swap row appears only in LR_STEREO mode and only when the swap
                // value is known.
                if (presetData.stereoSwap != AudioDeviceController.Switch.UNKNOWN) {
                    val lrSwapValue = if (presetData.stereoSwap == AudioDeviceController.Switch.ON) {
                        resources.getString(R.string.txt_on_label)
                    } else {
                        resources.getString(R.string.txt_off_label)
                    }
                    val keyLrSwap = resources.getString(R.string.txt_preset_detail_left_right_swap_label)
                    details[keyLrSwap] = lrSwapValue
                }
            }

            //Add Boost level row
            if (presetData.boost != AudioDeviceController.BoostLevel.UNKNOWN) {
                val keyBoostLevel = resources.getString(R.string.txt_preset_detail_boost)
                // The digits in the enum constant's name become the boost number; a name with no
                // digits would make toInt throw.
                val valueBoostLevel = presetData.boost.toString().filter { it.isDigit() }.toInt()
                details[keyBoostLevel] = String.format(resources.getString(R.string.txt_boost_format),
                        String.format("%d", valueBoostLevel))
            }

            // Add Equalizer
            if (!micName.equals(resources.getString(R.string.txt_mv7), true)) {
                // As with monitor mix, the value text is never shown; binding matches this title
                // and draws the equalizer curve from presetData.
                val keyEq = resources.getString(R.string.txt_preset_detail_equalizer_title)
                val valueEq = resources.getString(R.string.txt_equalizer_title)
                details[keyEq] = valueEq
            }
        }
        return details
    }

    /**
     * binds the viewHolder with the data
     *
     * @param holder   view holder
     * @param position index of the row
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder only creates DetailViewHolder instances.
        val row = holder as DetailViewHolder

        // Assumes rowTitles has at least as many entries as getItemCount reports from details.
        val key = rowTitles[position]

        row.titleView.text = key

        // Set the equalizer view text
        if (key.equals(context.getString(R.string.txt_preset_detail_equalizer_title), true)) {
            //Map the preset data to equalizer view(UI) values
            val equalizerData = presetData!!.equalizer
            val values = IntArray(equalizerData!!.size)
            for (i in 0..equalizerData.size - 1) {
                // Each equalizer gain is halved and subtracted from 5 to give the view's value, so
                // 4 becomes 3, 0 becomes 5 and -6 becomes 8.
                values[i] = 5 - (equalizerData[i] / 2).toInt()
            }
            row.equalizerView.setValues(values)
            // Every branch sets the visibility of all four views, since a recycled holder may
            // still show the views of another kind of row.
            row.equalizerView.visibility = View.VISIBLE
            row.valueView.visibility = View.GONE
            row.monitorMixView.visibility = View.GONE
            row.sm7bImageView.visibility = View.GONE
        } else if (key.equals(context.getString(R.string.txt_monitor_mix_label), true)) {
            val monitorMix = presetData!!.monitorMix
            row.monitorMixView.setProgress(monitorMix)
            row.monitorMixView.visibility = View.VISIBLE
            // Disabled so the monitor mix control only displays the preset's value and cannot be
            // changed from this list.
            row.monitorMixView.isEnabled = false
            row.valueView.visibility = View.GONE
            row.equalizerView.visibility = View.GONE
            row.sm7bImageView.visibility = View.GONE
        } else if (key.equals(context.getString(R.string.txt_preset_detail_sm7b_eq), true)) {
            val sm7bEq = this.details[key]!!
            // Uses the same ordinal as buildDetails, so the image matches the label text stored in
            // details.
            val sm7bEqIndex = presetData!!.sm7Eq.ordinal
            row.sm7bImageView.setImageResource(sm7bEqImageIds[sm7bEqIndex])
            row.valueView.text = sm7bEq
            row.sm7bImageView.visibility = View.VISIBLE
            row.valueView.visibility = View.VISIBLE
            row.equalizerView.visibility = View.GONE
            row.monitorMixView.visibility = View.GONE
        } else {
            row.equalizerView.visibility = View.GONE
            row.monitorMixView.visibility = View.GONE
            row.sm7bImageView.visibility = View.GONE
            row.valueView.visibility = View.VISIBLE
            // Plain rows show the value that buildDetails stored under the same title.
            row.valueView.text = this.details[key]
        }
    }

    /**
     * create the viewHolder
     *
     * @param viewGroup view group hierarchy
     *
     * @return the created viewHolder
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated with attachToRoot false because RecyclerView adds the row view to the parent
        // itself.
        val view =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.row_preset_details_dailog, viewGroup, false)
        return DetailViewHolder(view)
    }

    /**
     * get the row count
     *
     * @return details row count
     */
    override fun getItemCount(): Int {
        // Zero until a preset is bound, so the list starts empty.
        return details.size
    }
}
