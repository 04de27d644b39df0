package app.calls

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.emoji2.text.p_2
import app.forms.RecordRow
import app.odoo.OdooRecord
import app.odoo.RecordLink
import app.panels.RowAction
import app.screens.ChoiceField
import app.screens.ItemListener
import app.screens.RecordField
import app.screens.SectionCard
import app.screens.StackLayout
import app.dialogs.TextPicker
import app.util.HapticFeedback
import app.widgets.ChoiceChips
import app.widgets.SwitchView
import app.screens.WorkCallback
import app.screens.WorkStep
import app.screens.Worker
import app.sync.SyncJob

/**
 * ActionClickListener's kinds no caller builds (5, 7, 8, 12, 14, 19-21, 25, 26, 28), moved here
 * unchanged.
 */
class ActionClickListener4(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            // A disabled field ignores taps. The invalid mark is cleared even on a repeat pick,
            // but changed() fires only when the value actually differs.
            5 -> { val field = target as ChoiceField; val value = payload as String; if (field.enabled) { field.invalid = false; val same = value == field.value; field.value = value; field.render(); if (!same) { field.changed() } } }
            7 -> { val card = target as SectionCard; val link = payload as RecordLink; (card.listener as ItemListener).onItem(link.target) }
            8 -> { val card = target as SectionCard; val label = payload as TextView; card.expanded = !card.expanded; card.render(); HapticFeedback.performTickHaptic(label) }
            12 -> { val row = target as RecordRow; val record = payload as OdooRecord; (row.onPick as (OdooRecord) -> Any?)(record) }
            14 -> { val owner = target as p_2; val job = payload as SyncJob; Worker.execute(owner.d_2 as Worker, WorkStep(job, 1), WorkCallback(owner, job, 2)) }
            // Sameness is compared by id, not by object. Re-picking the same record, even as a new
            // instance, does not fire changed().
            19 -> { val field = target as RecordField; val record = payload as OdooRecord; if (field.enabled) { val current = field.value; val same = if (current != null && record.id == current.id) 1 else 0; field.value = record; field.invalid = false; field.render(); if (same == 0) { field.changed() } } }
            20 -> { val toggle = target as SwitchView; val row = payload as LinearLayout; toggle.toggle(); row.announceForAccessibility(if (toggle.isChecked()) "On" else "Off") }
            21 -> { val row = target as LinearLayout; val action = payload as RowAction; HapticFeedback.performConfirmHaptic(row); action.run() }
            25 -> { val layout = target as StackLayout; val action = payload as () -> Any?; HapticFeedback.performTickHaptic(layout); action() }
            // view must be non-null here, or the !! throws.
            26 -> { val chips = target as ChoiceChips; val value = payload as String; HapticFeedback.performTickHaptic(view!!); chips.expanded = false; chips.selected = value; chips.render(); chips.onSelect(value) }
            // Dismisses the sheet before running the action, so the action runs with the sheet
            // already gone.
            28 -> { val picker = target as TextPicker; val text = payload as String; picker.pick(text) }
        }
    }
}
