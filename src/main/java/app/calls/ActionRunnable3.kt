package app.calls

import app.ui.ActivityListBuilder
import app.ui.BaseField
import app.ui.FieldListEditor
import app.domain2.PropVal
import app.activity3.Activity2
import java.time.LocalDate

/**
 * The kinds of [ActionRunnable2] other than the phone-call ones (0, 1, 3, 4), moved here unchanged
 * with the helpers only they use (10, 19, 24 and 27 have D1 callers; the rest, none, stand in
 * ActionRunnable4), so ActionRunnable2 compiles without the names they read. 10 (TabScreen's
 * record types import) stands in RecordTypesAction and 24 (MeetingPanel's phone calendar list) in
 * PhoneCalendarAction.
 */
class ActionRunnable3(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {


    /**
     * FieldListEditor's child edit: the property the child edits takes the child's value (matched by
     * name; the others keep theirs), then the editor reports its own change.
     */
    private fun updatePropValue(): Any? {
        val editor = host as FieldListEditor
        val prop = argument as PropVal
        val child = model as BaseField
        editor.values = editor.values.map { current ->
            if (current.name == prop.name) current.withValue(child.getValue()) else current
        }
        editor.clearError()
        return Unit
    }

    override fun invoke(): Any? {
        return when (kind) {
            19 -> {
                (host as ActivityListBuilder).requestReschedule(argument as Activity2, model as LocalDate)
                Unit
            }
            27 -> updatePropValue()
            // ActionRunnable4 holds the kinds no caller builds.
            else -> Unit
        }
    }
}
