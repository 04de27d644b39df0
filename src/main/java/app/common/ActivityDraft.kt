package app.common

import android.content.Context
import app.capture.model.SaveOptions
import app.options.Task
import app.ui3.SectionCard
import app.ui3.SwitchRow

/**
 * A card of on/off save options (TaskReminderSection's "Saved together with the record"): each
 * switch row changes [options] and hands the new set to [onChange].
 */
internal class ActivityDraft {
    var context: Context? = null
    var onChange: ((SaveOptions) -> Unit)? = null
    var card: SectionCard? = null
    var options: SaveOptions = SaveOptions()

    companion object {
        @JvmStatic
        fun addOption(draft: ActivityDraft, label: String, checked: Boolean, option: Task) {
            val row = SwitchRow(draft.context!!, label, null, null, onToggle = { on ->
                draft.options = option.apply(draft.options, on as Boolean)
                draft.onChange?.invoke(draft.options)
            })
            row.toggle.isChecked = checked
            draft.card?.addRow(row)
        }
    }
}
