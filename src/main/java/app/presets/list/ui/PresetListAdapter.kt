/*
 * Binds presets to rows, each of which shows either a microphone-name header or a preset entry
 * with a mode icon and a selection checkbox. Compact mode sets each row's start margin and fades
 * the checkbox out; expanded mode widens the margin and fades the checkbox in. Both changes
 * animate only when the animated flag is set. A click records the row's position and tag, redraws
 * the whole list and passes the position to the click listener. The presets list must be set
 * before the RecyclerView asks for a count, because the count dereferences it.
 */
package app.presets.list.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galrera.motiv.video.R
import com.galrera.motiv.video.presets.common.PresetData

class PresetListAdapter(
    private val context: Context,
    private val listener: PresetClickListener
) : RecyclerView.Adapter<PresetListAdapter.PresetViewHolder>() {

    @JvmField
    var presets: List<PresetData>? = null

    /**
     * Start margins in pixels, read from resources: the normal one is used in compact mode, the
     * expanded one otherwise.
     */
    private val normalMargin: Int
    private val expandedMargin: Int

    @JvmField
    var compact = true
    /**
     * This is read on every bind, so while it is true each rebind restarts that row's margin and
     * fade animations.
     */
    @JvmField
    var animated = false

    /**
     * Selection starts at position 1, is reset there by setCompact and is moved by clicks.
     */
    var selectedPosition = 1
    /**
     * Starts equal to selectedPosition, but after a click it holds the preset's tag, not a
     * position.
     */
    var selectedTag: Int

    init {
        var dimens = context.resources

        normalMargin = dimens.getDimension(R.dimen.activity_lr_margin).toInt()
        expandedMargin = dimens.getDimension(R.dimen.recycler_expand_margin).toInt()

        selectedPosition = 1
        selectedTag = selectedPosition
    }

    /**
     * Resets both selection fields to 1, then rebinds every row so each picks up the new margin
     * and checkbox fade.
     */
    fun setCompact(value: Boolean) {
        compact = value
        selectedTag = 1
        selectedPosition = selectedTag

        notifyDataSetChanged()
    }

    inner class PresetViewHolder(view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
        val container: RelativeLayout
        val dataRow: RelativeLayout
        val modeIcon: ImageView
        val checkBox: CheckBox
        val micNameRow: RelativeLayout
        val nameText: TextView
        val micNameText: TextView
        val presetRow: RelativeLayout

        init {
            itemView.isClickable = true

            container = itemView.findViewById(R.id.rl_preset_container)
            dataRow = itemView.findViewById(R.id.rl_preset_data)
            modeIcon = itemView.findViewById(R.id.imageview_mode)
            nameText = itemView.findViewById(R.id.txt_filename)
            checkBox = itemView.findViewById(R.id.chk_file_selection)

            micNameText = itemView.findViewById(R.id.textview_mic_name)
            presetRow = itemView.findViewById(R.id.rl_preset_row)
            micNameRow = itemView.findViewById(R.id.rl_mic_name)

            container.isClickable = true

            // Clears any checked-change listener, so setting isChecked during binding fires no
            // callback.
            checkBox.setOnCheckedChangeListener(null)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            var position = adapterPosition
            // NO_POSITION means the holder no longer maps to a current adapter row, for example
            // while it is being removed; such clicks are dropped.
            if (position != RecyclerView.NO_POSITION) {
                selectedTag = presets!![position].tag
                // Remember the clicked row and redraw the list
                if (presets!!.isNotEmpty()) {
                    selectedPosition = position
                    selectedTag = presets!![position].tag
                    notifyDataSetChanged()
                }
                listener.onPresetClicked(position)
            }
        }
    }

    interface PresetClickListener {
        fun onPresetClicked(position: Int)
    }

    fun setPresets(presetData: List<PresetData>?) {
        presets = presetData
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return presets!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        var view = LayoutInflater.from(parent.context).inflate(R.layout.row_preset_list,
                parent, false)
        return PresetViewHolder(view)
    }

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        var data = presets!![position]

        // show/hide mode buttons
        val dataRow = holder.dataRow

        val params = dataRow.layoutParams as RelativeLayout.LayoutParams

        // Animated margin change
        if (animated) {
            // The margin animates from the other mode's value to this mode's value; switching to
            // compact, for example, runs from expandedMargin down to normalMargin over 300 ms.
            val anim = if (compact)
                ValueAnimator.ofInt(expandedMargin, normalMargin)
            else
                ValueAnimator.ofInt(normalMargin, expandedMargin)
            anim.addUpdateListener(MarginAnimatorListener(params, dataRow))
            anim.duration = 300
            anim.start()
        } else {
            // Without animation the final margin is applied at once.
            val margin = if (compact) normalMargin else expandedMargin
            params.marginStart = margin
            dataRow.requestLayout()
        }

        val checkBox = holder.checkBox

        // The fade always runs. With animated false its duration is 0, so alpha jumps straight to
        // the end value: 0 in compact mode and 1 otherwise. The checkbox stays laid out either
        // way.
        val anim = if (compact)
                ObjectAnimator.ofFloat(checkBox, View.ALPHA, 1.0f, 0.0f)
            else
                ObjectAnimator.ofFloat(checkBox, View.ALPHA, 0.0f, 1.0f)
        anim.duration = if (animated) 400 else 0

        anim.start()

        if (data.isHeader) {
            // Splitting on "Acme" and joining the pieces removes every occurrence, so "AcmeMV5"
            // becomes "MV5".
            val display = data.micName!!.splitToSequence("Acme").joinToString("")
            holder.micNameText.text = display
            // The header row is disabled and the preset row is hidden, because a recycled holder
            // may have shown a preset before.
            holder.micNameRow.isEnabled = false
            holder.micNameRow.visibility = View.VISIBLE
            holder.presetRow.visibility = View.GONE
        } else {
            // The header row is hidden again, because a recycled holder may have been a header.
            holder.micNameRow.visibility = View.GONE
            holder.nameText.text = data.presetName

            // Case-insensitive match against the txt_mv7 string; such microphones get no icon, but
            // INVISIBLE keeps the icon's space.
            if (data.micName.equals(
                    context.resources.getString(R.string.txt_mv7), true)) {
                holder.modeIcon.visibility = View.INVISIBLE
            } else {
                // The mode number picks the icon, and modes 2 and 3 also depend on whether the
                // microphone matches txt_mv5. Mode 3 shows ic_flat for that microphone and
                // ic_acoustic for any other; any mode not listed falls to ic_speech.
                val icon: Drawable = when (data.mode) {
                    2 -> {
                        if (data.micName.equals(
                                context.resources.getString(R.string.txt_mv5), true)) {
                            ContextCompat.getDrawable(context, R.drawable.ic_acoustic)!!
                        } else {
                            ContextCompat.getDrawable(context, R.drawable.ic_sing)!!
                        }
                    }
                    3 -> {
                        if (data.micName.equals(
                                context.resources.getString(R.string.txt_mv5), true)) {
                            ContextCompat.getDrawable(context, R.drawable.ic_flat)!!
                        } else {
                            ContextCompat.getDrawable(context, R.drawable.ic_acoustic)!!
                        }
                    }
                    4 -> ContextCompat.getDrawable(context, R.drawable.ic_band)!!
                    5 -> ContextCompat.getDrawable(context, R.drawable.ic_flat)!!
                    else -> ContextCompat.getDrawable(context, R.drawable.ic_speech)!!
                }
                holder.modeIcon.setImageDrawable(icon)
                holder.modeIcon.visibility = View.VISIBLE
            }

            // This is set on every bind because holders are recycled; otherwise a reused row could
            // keep an earlier preset's checked state.
            holder.checkBox.isChecked = data.isSelected
            // Restores the preset row, which a recycled header holder left GONE.
            holder.presetRow.visibility = View.VISIBLE
        }
    }

}
