package app.util

import android.app.Dialog
import android.widget.LinearLayout
import app.activity2.ActionKind
import app.activity2.TodayItem
import app.ui.ItemActionHandler

/**
 * A button of a Today row's action sheet (ActionItemViews.showItemActions): closes [sheet], then
 * runs [kind] on [item] through the row's [runner], as the row's own buttons do.
 */
class SheetActionTask(
    val sheet: Dialog,
    val runner: Any,
    val item: TodayItem,
    val kind: ActionKind,
    val row: LinearLayout,
) : () -> Any? {
    /** The decompiled call's form: (sheet, runner, item, kind, row, 10). */
    @Suppress("UNUSED_PARAMETER")
    constructor(sheet: Dialog, runner: Any, item: TodayItem, kind: ActionKind, row: LinearLayout, mode: Int) :
        this(sheet, runner, item, kind, row)

    override fun invoke(): Any? {
        sheet.dismiss()
        (runner as ItemActionHandler).performAction(item, kind, row)
        return Unit
    }
}
