package app.calls

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import app.address.Extraction
import app.capture.model.OdooErrors
import app.ui.EditRecordScreen
import app.ui.Navigator
import app.ui.WidgetKit
import app.ui2.NotificationUi
import panel.RecordModel

/**
 * The frame of a form page (activity, meeting, task): a scrolling column of [rows], and [cache],
 * the column that lists what each save did (the page adds it where it wants it).
 */
class CaptureController(host: Navigator) {
    val source: Context = host.context
    val context: Context get() = source
    val rowView = NotificationUi().also { it.context = source }
    private val kit = WidgetKit(source)
    private val scroll = ScrollView(source)
    val rows: LinearLayout = kit.createColumn().apply { setPaddingRelative(kit.dp(16), kit.dp(8), kit.dp(16), kit.dp(16)) }
    val cache: LinearLayout = kit.createColumn()
    val container: LinearLayout get() = cache
    val view: View = scroll.apply { addView(rows) }

    /** The actions of a form with lines ([forms.LineForm]): its pages open where [model]'s do. */
    constructor(model: RecordModel, smart: Extraction, title: String, onSubmit: () -> Any) : this(model.host)

    /** A plain line under the outcomes, e.g. what Odoo read back. */
    fun buildInfoRow(message: String): View = kit.createText(message, 13f, kit.theme.textSecondary, false)

    /** One outcome line: green when done, red for a problem. */
    fun buildResultRow(message: String, ok: Boolean): View = EditRecordScreen.buildResultRow(source, message, ok)

    /** Scrolls until [target], a view inside [rows], shows at the top. */
    fun scrollToBottom(target: View) {
        var y = 0
        var v = target
        while (v !== rows && v.parent is View) {
            y += v.top
            v = v.parent as View
        }
        scroll.post { scroll.smoothScrollTo(0, y) }
    }

    /** The outcome lines' column and one line, as the meeting save's Undo adds to them. */
    val content: LinearLayout get() = cache
    fun row(message: String, ok: Boolean): View = buildResultRow(message, ok)

    companion object {
        @JvmStatic
        fun getErrorMessage(error: Throwable): String = OdooErrors.describeText(error)

        /** [getErrorMessage] under the name the Undo line uses. */
        @JvmStatic
        fun errorText(error: Throwable): String = getErrorMessage(error)
    }
}
