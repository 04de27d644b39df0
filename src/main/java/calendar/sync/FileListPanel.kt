package calendar.sync

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.media.DocumentFolderReader
import app.media.MediaListViewModel
import app.media.MediaSource
import app.media.PathResult
import app.runtime.ComponentFactory
import app.ui.OverlayPanel
import app.ui3.ActionClickListener2
import app.ui3.DispatchRunnable
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.shortcut.SetupActionTask
import app.util.ButtonFactory

/**
 * The attach picker over the capture overlay: the chosen folder's files by day, chips for the
 * source, the file type and the time range, and a bar that adds the ticked files to the capture.
 * [state] holds the list; [render] redraws it (DispatchRunnable kind 9).
 */
class FileListPanel internal constructor(
    context: Context,
    val state: MediaListViewModel,
    val thumbs: ComponentFactory,
    val docs: DocumentFolderReader,
    internal val controller: OverlayPanel,
) : LinearLayout(context) {
    internal val ui = CalendarStore(context, 0)
    val actionBar = LinearLayout(context).apply { orientation = VERTICAL }
    val listHolder = FrameLayout(context)
    val summaryView: TextView
    val addButton: TextView

    init {
        orientation = VERTICAL
        val colors = ui.payload as ScreenSettings
        setBackgroundColor(colors.background)
        val p = ui.toPixels(12)
        setPadding(p, p, p, p)
        val head = ui.createRow()
        head.addView(TextStyles.createStyledText(context, "Add files", TextStyle2.Headline, colors.primaryText), ui.createLayoutParams(0, weight = 1f))
        head.addView(ButtonFactory.textButton(context, "Close", null) { controller.controller.removePicker() })
        addView(head, ui.createLayoutParams(bottomMargin = 8))
        addView(actionBar, ui.createLayoutParams())
        addView(listHolder, ui.createLayoutParams(height = 0, weight = 1f))
        val bar = ui.createRow()
        summaryView = ui.createLabel("", 14f, colors.hint)
        bar.addView(summaryView, ui.createLayoutParams(0, weight = 1f))
        addButton = ui.createCheckableView("Add files", true, "Add files") { }
        bar.addView(addButton)
        addView(bar, ui.createLayoutParams(topMargin = 8))
        state.loadJob = SyncTask(this)
    }

    fun render() = DispatchRunnable(9, this).run()

    /** Draws the picker again (after screens were added to the capture). */
    fun refresh() = render()

    /** Reads the selected source again (after a type change, which changes what is found). */
    fun scan() = state.openSelected()

    /** One scrolling row of chips. */
    fun buildChipRow(chips: List<View>): View {
        val row = ui.createRow()
        for (chip in chips) row.addView(chip, ui.createLayoutParams(-2, endMargin = 6))
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }
    }

    /** A title and message in place of the list, with an optional button. */
    fun buildInfoRow(title: String, message: String, actionLabel: String?, onClick: (() -> Unit)?): View {
        val colors = ui.payload as ScreenSettings
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val p = ui.toPixels(16)
            setPadding(p, p, p, p)
            addView(ui.createLabel(title, 17f, colors.primaryText, true))
            addView(ui.createLabel(message, 14f, colors.hint), ui.createLayoutParams(topMargin = 6))
            if (actionLabel != null && onClick != null) {
                addView(ButtonFactory.secondaryLabelButton(context, actionLabel, null) { onClick() }, ui.createLayoutParams(-2, topMargin = 12))
            }
        }
    }

    fun chooseWhatsAppFolder() = controller.launchApp(MediaSource.WHATSAPP)

    fun chooseWhatsAppBusinessFolder() = controller.launchApp(MediaSource.WHATSAPP_BUSINESS)

    fun chooseOtherFolder() = controller.launchApp(MediaSource.FOLDER)

    /** The folder of the selected source could not be read: asks for that source's folder again. */
    fun chooseFolderAgain(s: PathResult) = SetupActionTask(s, 19, this).invoke()

    /** Adds the [count] ticked files to the capture. */
    fun addSelected(count: Int) = ActionClickListener2(count, this).onClick(addButton)
}

/** The picker's redraw, which its list state runs after every change ([MediaListViewModel.cancelLoad]). */
class SyncTask(private val panel: FileListPanel) {
    fun cancel() = panel.render()
}
