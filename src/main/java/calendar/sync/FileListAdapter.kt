package calendar.sync

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.media.FileGroup
import app.media.FolderItem
import app.media.humanSize
import app.ui3.AccessibilityActionDelegate
import app.ui3.ClickHandler

/**
 * The rows of the picker's file list: with [showHeaders], each day group opens with its
 * [HeaderItem] (a tap ticks the whole day); every file is a tickable row.
 */
internal class FileListAdapter(
    private val panel: FileListPanel,
    groups: List<FileGroup>,
    showHeaders: Boolean,
) : BaseAdapter() {
    private val rows: List<Any> = groups.flatMap { g ->
        (if (showHeaders) listOf<Any>(HeaderItem(g.label, g.files)) else emptyList()) + g.files
    }

    override fun getCount() = rows.size

    override fun getItem(position: Int): Any = rows[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val ui = panel.ui
        val colors = ui.payload as ScreenSettings
        return when (val row = rows[position]) {
            is HeaderItem -> ui.createLabel(row.label, 13f, colors.hint, true).apply {
                val p = ui.toPixels(8)
                setPadding(p, ui.toPixels(12), p, ui.toPixels(4))
                contentDescription = "${row.label}: tick all its files"
                setOnClickListener { v -> ClickHandler(panel, 5, row).onClick(v); panel.render() }
            }
            else -> {
                val file = row as FolderItem
                val selected = (panel.state.stateFlow.second as Map<*, *>).containsKey(file.media.id)
                val size = humanSize(file.media.size)
                ui.createRadioButton(if (size.isEmpty()) file.media.name else "${file.media.name} · $size", selected, file.media.name) { }.apply {
                    // Read as a checkbox: checked while the file is ticked.
                    accessibilityDelegate = AccessibilityActionDelegate(panel, 2, file)
                    setOnClickListener { v -> ClickHandler(panel, 6, file).onClick(v); panel.render() }
                }
            }
        }
    }
}
