/*
 * A custom layout that shows the preset list, grouped under per-mic header rows, with a toolbar
 * search box, a select mode and a delete action. onFinishInflate wires the toolbar, RecyclerView,
 * search view and buttons, so setActivity and the other methods that touch the lateinit views only
 * work after inflation has finished. The presets list drives everything: the adapter shows it,
 * position tags index it, and select mode marks entries through isSelected. Deleting runs from the
 * delete button to a confirmation dialog to deleteFiles. resetList then drops headers that have no
 * presets left, renumbers the tags and refreshes the adapter and search box.
 */
package com.galrera.motiv.video.presets.list.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import app.dialog.FileDialogs
import app.dialog.RecyclerDivider
import app.presets.list.ui.BackClickListener
import app.presets.list.ui.PresetListAdapter
import app.presets.list.ui.ResetClickListener
import app.presets.list.ui.ScrollStateListener
import app.presets.list.ui.SearchCloseListener
import app.presets.list.ui.SearchQueryListener
import app.presets.list.ui.ToolbarMenuListener

import com.galrera.motiv.video.R
import com.galrera.motiv.video.presets.common.PresetData
import com.galrera.motiv.video.presets.presetsdetail.PresetDetailActivity

import java.io.File

class PresetUiView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
    View.OnClickListener,
    PresetListAdapter.PresetClickListener {

    /**
     * Set through setActivity; finishActivity and dismissAndFinish throw if it is still null, and
     * toggleSelectMode skips its label changes without it.
     */
    @JvmField
    var activity: AppCompatActivity? = null

    private lateinit var toolbar: Toolbar

    private lateinit var recyclerView: RecyclerView

    lateinit var adapter: PresetListAdapter
    /**
     * The toolbar's select/done item, found in onFinishInflate; its title shows whether select
     * mode is on.
     */
    private lateinit var selectItem: MenuItem

    private var searchView: SearchView? = null
    private var selectMode = false

    /**
     * Number of non-header presets marked selected, kept in step by onPresetClicked and the
     * select-all button, and reset to 0 on entering select mode.
     */
    private var selectedCount: Int = 0
    var currentMicName: String? = null
    var micFWVersion: String? = null
    var micDSPVersion: String? = null

    private var deleteDialog: Dialog? = null
    private var contextResources: Resources? = null

    @JvmField
    var presets: MutableList<PresetData> = mutableListOf()
    /**
     * Paths taken when the delete dialog opens, so the dialog callback deletes exactly what the
     * user confirmed.
     */
    private var selectedFiles: MutableList<String> = mutableListOf()

    override fun onFinishInflate() {
        super.onFinishInflate()
        contextResources = context.resources

        toolbar = findViewById(R.id.toolbar)

        // The back icon is tinted with the branded color before it is set as the navigation icon.
        val backIcon: Drawable = resources.getDrawable(R.drawable.ic_back, null)

        backIcon.colorFilter = PorterDuffColorFilter(resources.getColor(R.color.color_app_branded, null), PorterDuff.Mode.SRC_IN)
        toolbar.navigationIcon = backIcon

        toolbar.inflateMenu(R.menu.preset)
        toolbar.setTitle(R.string.txt_settings_presets_header)
        toolbar.setOnMenuItemClickListener(ToolbarMenuListener(this))
        toolbar.setNavigationOnClickListener(BackClickListener(this))
        selectItem = toolbar.menu.findItem(R.id.action_select)

        recyclerView = findViewById(R.id.recyclerview_preset)
        val layoutManager = CustomLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        // Use the default item animator.
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Tells the RecyclerView that adapter changes don't alter its own size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true)

        // Create and use a custom divider.
        val drawable = ContextCompat.getDrawable(context, R.drawable.divider_recyclerview)
        recyclerView.addItemDecoration(RecyclerDivider(context, drawable))

        adapter = PresetListAdapter(context, this)
        adapter.setPresets(presets)
        setNoResultViewVisibility(presets)
        // The action bar with select-all and delete starts hidden and is only shown by
        // toggleSelectMode.
        hideActionBar()

        recyclerView.adapter = adapter
        findViewById<Button>(R.id.preset_selectall).setOnClickListener(this)
        findViewById<Button>(R.id.button_preset_delete).setOnClickListener(this)
        recyclerView.addOnScrollListener(ScrollStateListener(this))

        val item = toolbar.menu.findItem(R.id.action_search)

        searchView = item.actionView as SearchView
        searchView!!.setIconifiedByDefault(true)
        searchView!!.queryHint = resources.getString(R.string.txt_search_preset_title)

        // The search view's inner plate, text field and close button have no R ids here, so their
        // ids are looked up at runtime from names kept in string resources.
        val id = contextResources!!.getIdentifier(resources.getString(R.string.id_preset_search_identifier_plate), null, null)
        searchView!!.findViewById<View>(id).setBackgroundResource(R.drawable.toolbar_search_background)

        val editTextId = contextResources?.getIdentifier(resources.getString(R.string.id_preset_search_identifier_search), null, null)
        val editText = searchView!!.findViewById<EditText>(editTextId!!)
        editText.setTextColor(ContextCompat.getColor(context, R.color.color_text_primary))
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.color_text_secondary))
        // Stops the keyboard from opening a full-screen extract editor, as can happen in
        // landscape.
        editText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI

        val searchCloseId = contextResources!!.getIdentifier(resources.getString(R.string.id_preset_search_identifier_close), null, null)
        val searchClose = searchView!!.findViewById<ImageView>(searchCloseId)
        searchClose.setColorFilter(ContextCompat.getColor(context, R.color.search_hint_text_color), PorterDuff.Mode.SRC_IN)

        searchView!!.setOnCloseListener(SearchCloseListener(this))
        searchView!!.setOnSearchClickListener(ResetClickListener(this))
        searchView!!.setOnQueryTextListener(SearchQueryListener(this))
    }

    /**
     * Applies the view, toolbar, action-bar and status-bar colors; it needs an already inflated
     * view because toolbar is lateinit.
     */
    fun setActivity(activity: AppCompatActivity) {
        this.activity = activity
        val tool = ContextCompat.getColor(context, R.color.color_tool_bar_bg)
        val bg = ContextCompat.getColor(context, R.color.color_motiv_app_bg)
        val status = ContextCompat.getColor(context, R.color.color_status_bar_bg)

        this.setBackgroundColor(bg)
        toolbar.setBackgroundColor(tool)
        this.findViewById<RelativeLayout>(R.id.rl_preset_actions).setBackgroundColor(tool)

        val window = activity.window
        window.statusBarColor = status
    }

    /**
     * For an empty list, search and select are hidden, since there is nothing to search or select.
     * A null list takes the else branch, because null?.isEmpty() == true is false.
     */
    private fun setNoResultViewVisibility(presets: List<PresetData>?) {
        if (presets?.isEmpty() == true) {
            showNoResultText()
            toolbar.menu.findItem(R.id.action_search).isVisible = false
            selectItem.isVisible = false
        } else {
            hideNoResultText()
            toolbar.menu.findItem(R.id.action_search).isVisible = true
            selectItem.isVisible = true
        }
    }

    /**
     * Only the select item reacts, and an empty list returns at once. The labels change only when
     * activity is set, but the adapter refresh and the selectMode flip run either way.
     */
    fun toggleSelectMode(item: MenuItem) {
        if (item.itemId == R.id.action_select) {
            if (presets.size == 0) return
            if (activity != null) {
                if (!selectMode) {
                    item.title = resources.getString(R.string.txt_done_button)
                    // The action bar is shown only if at least one non-header row exists; a list
                    // of only headers keeps it hidden.
                    if (presets.any { !it.isHeader }) {
                        findViewById<RelativeLayout>(R.id.rl_preset_actions).visibility = View.VISIBLE
                    } else {
                        hideActionBar()
                    }
                    setDeleteButtonEnabled(false)
                    val allSelectText = resources.getString(R.string.txt_select_all)
                    findViewById<Button>(R.id.preset_selectall).text = allSelectText

                    toolbar.menu.findItem(R.id.action_search).isVisible = false
                    selectedCount = 0
                } else {
                    item.title = resources.getString(R.string.txt_select_button)
                    hideActionBar()
                    setDeleteButtonEnabled(false)
                    toolbar.menu.findItem(R.id.action_search).isVisible = true
                }
            }
            adapter.apply {
                this.animated = true
                // Runs before selectMode is flipped, so compact gets the old value: false when
                // entering select mode, true when leaving.
                this.compact = selectMode
                this.selectedTag = 1
                this.selectedPosition = this.selectedTag
                this.notifyDataSetChanged()
            }

            // Every selection is cleared on both entry and exit, so no marks carry over between
            // sessions.
            setAllSelected(false)
            selectMode = !selectMode
        }
    }

    /**
     * Replaces the list outright and renumbers tags before handing it to the adapter, so tags
     * match the new indexes.
     */
    fun setPresets(fileList: MutableList<PresetData>) {
        presets = fileList
        assignPositionTags()

        adapter.setPresets(presets)
        hideActionBar()
        setNoResultViewVisibility(fileList)
    }

    /**
     * Leaves select mode if it is on, removes now-empty mic headers, renumbers tags, refreshes the
     * adapter and clears and collapses the search box.
     */
    fun resetList() {
        if (selectMode) {
            adapter.apply {
                animated = true
                setCompact(true)
            }
            setAllSelected(false)
            selectMode = !selectMode
            selectItem.title = resources.getString(R.string.txt_select_button)
            findViewById<Button>(R.id.preset_selectall).text = resources.getString(R.string.txt_select_all)
        }

        val mics = resources.getStringArray(R.array.ary_preset_mics_str)
        for (mic in mics) {
            // Mic names compare case-insensitively. The !! throws if any preset, header or not,
            // has a null micName.
            val hasPresets = presets.any { !it.isHeader && mic.equals(it.micName!!, true) }
            if (!hasPresets) {
                // No presets left for this mic, so remove its header.
                presets.firstOrNull { it.isHeader && mic.equals(it.micName!!, true) }?.let {
                    presets.remove(it)
                }
            }
        }
        // Tags must be reassigned after removals, because removing a header moves the indexes of
        // every row after it.
        assignPositionTags()
        adapter.setPresets(presets)
        hideActionBar()
        searchView!!.setQuery("", false)
        searchView!!.clearFocus()
        searchView!!.isIconified = true
        setNoResultViewVisibility(presets)
    }

    /**
     * Finds the preset by rebuilding its "filePath/presetName" path and searching for its index.
     * It removes only the list entry; no file on disk is touched here.
     */
    fun deleteCurrentPreset() {
        val path = presets[adapter.selectedTag].let { "${it.filePath}${File.separator}${it.presetName}" }
        val index = indexOfPreset(path)

        if (index == -1) return

        presets.removeAt(index)
        resetList()
    }

    /**
     * Changes the name on the in-memory preset only, so the path later rebuilt for it uses the new
     * name.
     */
    fun renameCurrentPreset(newName: String) {
        val preset = presets[adapter.selectedTag]
        preset.presetName = newName
        presets[adapter.selectedTag] = preset
        adapter.setPresets(presets)
        hideActionBar()
    }

    /**
     * Example: with 3 non-header presets, selectedCount 3 shows "unselect all" and 2 shows "select
     * all". Delete is enabled whenever the count is above 0.
     */
    fun updateSelectAllLabel() {
        if (selectMode) {
            val allSelectText = resources.getString(
                if (selectedCount != presetCount)
                    R.string.txt_select_all
                else
                    R.string.txt_unselect_all
            )

            setSelectAllText(allSelectText)
            setDeleteButtonEnabled(selectedCount != 0)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_preset_delete -> {
                val fileList = selectedFileList

                selectedFiles.clear()
                // The old list is cleared before the reference is replaced; the new list is the
                // snapshot built by selectedFileList.
                selectedFiles = fileList

                var titleText = if (fileList.size == 1) {
                    val filePath = fileList[0]
                    val separatorIndex = filePath.lastIndexOf(File.separator)
                    // A single selection shows just its name: "/dir/Foo" gives "Foo" after the
                    // last separator. Several selections show their count instead.
                    filePath.substring(separatorIndex + 1).let {
                        String.format(resources.getString(R.string.txt_delete_x_confirmation_message), it)
                    }
                } else {
                    resources.getString(R.string.txt_delete_n_presets_title, fileList.size)
                }
                showDeleteDialog(titleText)
            }
            R.id.preset_selectall -> {
                if (selectMode) {
                    adapter.animated = false

                    // Pressing the button with all rows selected clears them all; otherwise it
                    // selects all. presetCount leaves out headers, so the count matches what
                    // onPresetClicked tallies.
                    if (selectedCount == presetCount) {
                        setAllSelected(false)
                        selectedCount = 0
                    } else {
                        setAllSelected(true)
                        selectedCount = presetCount
                    }
                    updateSelectAllLabel()

                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The preset is read through adapter.selectedTag, so the adapter must set that tag before it
     * calls back. Header rows are ignored. In select mode a click flips the mark and adjusts
     * selectedCount by ±1; otherwise it opens the detail screen.
     */
    override fun onPresetClicked(position: Int) {
        adapter.animated = false
        val preset = presets[adapter.selectedTag]

        if (preset.isHeader) {
            return
        }

        if (selectMode) {
            val selected = preset.isSelected
            preset.isSelected = !selected
            selectedCount += if (selected) -1 else 1
        }

        updateSelectAllLabel()
        if (!selectMode) {
            PresetDetailActivity.start(
                activity,
                "${preset.filePath!!}${File.separator}",
                preset.presetName,
                micDSPVersion,
                micFWVersion,
                currentMicName
            )
        }
    }

    /**
     * Cancel does nothing. Confirming DELETE deletes the stored selectedFiles and then closes the
     * dialog.
     */
    private val dialogCallback: FileDialogs.DialogListener = object : FileDialogs.DialogListener {

        override fun onNegativeClick(view: View) {}

        override fun onActionClick(view: View, action: FileDialogs.DialogAction) {
            if (action == FileDialogs.DialogAction.DELETE) {
                deleteFiles(selectedFiles)
                dismissDeleteDialog()
            }
        }
    }

    private val presetCount get() = presets.count { preset -> !preset.isHeader }

    /**
     * Builds the "filePath/presetName" paths of the selected non-header presets, in list order.
     */
    private val selectedFileList: ArrayList<String>
        get() {
            val selectedFiles = ArrayList<String>()
            presets.forEach {
                if (it.isSelected && !it.isHeader) {
                    selectedFiles.add("${it.filePath}${File.separator}${it.presetName}")
                }
            }

            return selectedFiles
        }

    /**
     * Returns the index of the first preset whose built path equals path, or -1 if none does.
     */
    fun indexOfPreset(path: String): Int {
        presets.forEachIndexed { i, preset ->
            if (path == "${preset.filePath}${File.separator}${preset.presetName}") {
                return i
            }
        }
        return -1
    }

    /**
     * Filters presets by name, keeping the header of each matching group.
     */
    @SuppressLint("DefaultLocale")
    fun searchPresets(query: String, presets: List<PresetData>?): List<PresetData> {
        val filteredPresets = ArrayList<PresetData>()
        var header: PresetData? = null
        presets!!.forEach {
            val text = it.presetName
            if (it.isHeader) {
                header = it
            } else if (text != null && text.contains(query, ignoreCase = true)) {
                if (header != null && !filteredPresets.contains(header!!)) {
                    filteredPresets.add(header!!)
                }
                filteredPresets.add(it)
            }
        }
        return filteredPresets
    }

    /**
     * Sets each preset's tag to its current index; this must run again after any change that
     * shifts indexes.
     */
    fun assignPositionTags() {
        presets.forEachIndexed { i, it ->
            it.tag = i
        }
    }

    /**
     * Paths not found in the list are skipped. A list entry is removed only when File.delete
     * succeeds. The index is looked up again for each path, so earlier removals don't misplace
     * later ones.
     */
    fun deleteFiles(paths: List<String>) {
        paths.forEach {
            val file = File(it)
            val index = indexOfPreset(it)
            if (index == -1) return@forEach
            val deleted = file.delete()
            if (deleted) {
                presets.removeAt(index)
            }
        }
        resetList()
    }

    fun setDeleteButtonEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.button_preset_delete).apply {
            // The disabled button is dimmed to half opacity as well as made unclickable.
            alpha = if (enabled) 1.0f else 0.5f
            isEnabled = enabled
        }
    }


    /**
     * Does nothing if no dialog was ever shown or it is already closed.
     */
    fun dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog!!.isShowing) {
            deleteDialog!!.dismiss()
        }
    }

    fun setAllSelected(selected: Boolean) {
        presets.forEach { it.isSelected = selected }
    }

    fun finishActivity() {
        activity!!.finish()
    }

    /**
     * The string array is passed in title, message, confirm, cancel order, and the returned dialog
     * is kept so it can be dismissed later.
     */
    fun showDeleteDialog(msg: String) {
        deleteDialog = FileDialogs.instance.showMessageDialog(
            context,
            arrayOf(
                resources.getString(R.string.txt_delete_preset_title),
                msg,
                resources.getString(R.string.txt_delete_button),
                resources.getString(R.string.txt_cancel_button)
            ),
            dialogCallback,
            FileDialogs.DialogAction.DELETE
        )
    }

    fun hideNoResultText() {
        findViewById<TextView>(R.id.no_result_text).apply {
            visibility = View.GONE
        }
    }

    fun setSelectAllText(label: String) {
        findViewById<Button>(R.id.preset_selectall).text = label
    }

    fun hideActionBar() {
        findViewById<RelativeLayout>(R.id.rl_preset_actions).apply {
            visibility = View.GONE
        }
    }

    fun collapseSearch() {
        searchView?.onActionViewCollapsed()
    }

    /**
     * Closes any open delete dialog before finishing, so it isn't left attached to a finishing
     * activity.
     */
    fun dismissAndFinish() {
        dismissDeleteDialog()
        activity!!.finish()
    }

    fun showNoResultText() {
        findViewById<TextView>(R.id.no_result_text).apply {
            visibility = View.VISIBLE
        }
    }

    fun showSelectItem() {
        selectItem.isVisible = true
    }

    companion object {

        @JvmStatic
        fun hideSelectItem(view: PresetUiView) {
            view.selectItem.isVisible = false
        }

        @JvmStatic
        fun hideNoResultOf(view: PresetUiView) {
            view.hideNoResultText()
        }

        @JvmStatic
        fun onSelectMenuItem(view: PresetUiView, item: MenuItem) {
            view.toggleSelectMode(item)
        }

        @JvmStatic
        fun hideActionBarOf(view: PresetUiView) {
            view.hideActionBar()
        }

        /**
         * Inflates without attaching to parent, so the caller must add the view itself; the cast
         * needs the layout's root to be a PresetUiView.
         */
        fun inflate(parent: ViewGroup): PresetUiView {
            return LayoutInflater.from(parent.context).inflate(R.layout.presets_list_content, parent, false) as PresetUiView
        }
    }
}
