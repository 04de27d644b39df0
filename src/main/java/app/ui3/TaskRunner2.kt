package app.ui3

import app.action.ActivityPanel
import app.capture.model.IdNameRecord
import app.capture.model.TargetRef
import app.dispatch2.DispatchState
import app.rules.FollowUpSuggestion
import app.util.SharedState
import com.synoria.capture.assist.TextHelpers

/**
 * TaskRunner's kinds 7 and 8, which nothing builds, moved here as they were: they act on
 * app.action.ActivityPanel, whose host exists nowhere.
 */
class TaskRunner2(val target: Any?, val kind: Int, val argument: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        7 -> { val panel = target as ActivityPanel; panel.scheduleFollowUp(argument as FollowUpSuggestion); panel.showFollowUp(null); Unit }
        8 -> { val captured = target as DispatchState; val panel = argument as ActivityPanel; run {
                val model = captured.modelName as String
                val recordId = captured.recordId
                val name = captured.displayName as String
                // A blank display name is replaced by text built from the record id and "#".
                val s = if (name.isBlank()) TextHelpers.concatIntAndString(captured.recordId, "#") else name
                val record = IdNameRecord(recordId, s)
                SharedState.session = TargetRef(model, record)
                SharedState.lastSyncTime = System.currentTimeMillis()
                panel.host.setTitle("Scroll the chat, then use the side rail to add it here")
                panel.host.page.collapse()
            }; Unit }
        else -> throw IllegalArgumentException("TaskRunner2 kind $kind")
    }
}
