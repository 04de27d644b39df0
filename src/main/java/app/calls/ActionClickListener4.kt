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
 * ActionClickListener's kind 14, which no caller builds, moved here unchanged. It stays out of its
 * class: its Worker (cast from TaskListPanel's OdooSession), WorkStep, WorkCallback and SyncJob exist
 * nowhere, and the line alone does not tell what Worker.execute runs.
 */
class ActionClickListener4(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            14 -> { val owner = target as p_2; val job = payload as SyncJob; Worker.execute(owner.d_2 as Worker, WorkStep(job, 1), WorkCallback(owner, job, 2)) }
        }
    }
}
