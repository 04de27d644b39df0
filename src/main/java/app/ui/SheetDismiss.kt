package app.ui

import app.ui3.PanelDismisser
import kotlin.jvm.internal.Ref

/** Closes the sheet held in [sheet] once it is assigned (kind 3: the editor's preview sheet). */
class SheetDismiss(private val sheet: Ref.ObjectRef<Any?>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        (sheet.element as? PanelDismisser)?.dismiss()
    }
}
