package app.ui

import android.os.Handler
import android.os.Looper
import app.action.ActivityPanel
import app.action.SnapshotState
import app.activity.sanitizeText
import app.calls.UiTask
import app.capture.model.SaveSteps
import app.shortcut.ShortcutsPage
import app.shortcut2.RecordType
import app.shortcut2.Shortcut
import app.shortcut2.ShortcutIds
import app.shortcut2.ShortcutStore
import outbox.OutboxEntry
import app.capture.model.CapturePlan
import kotlinx.coroutines.launch

/**
 * ActionDispatcher2's kinds 0 and 1, which nothing builds, moved here as they were: they need
 * SuspendAction3's private constructor and app.action.ActivityPanel's pendingSnapshots/SnapshotState.
 */
class ActionDispatcher7(private val kind: Int, private val owner: Any) : (Any, Any, Any) -> Unit {
    override fun invoke(first: Any, second: Any, third: Any) {
        when (kind) {
            0 -> {
                val c = owner as FormWidget
                val model = first as String
                val query = second as String
                val done = third  as (List<Any?>) -> Unit
                c.scope.launch(
                    block = app.ui.SuspendAction4(c, done, model, query)
                )
            }
            1 -> {
                val c = owner as CaptureFormPanel
                val entry = first as OutboxEntry
                val plan = second as CapturePlan
                val summary = third as SaveSteps
                val panel: ActivityPanel = c.activityPanel
                val planId = entry.id
                // Removing the snapshot means only the first result for a plan id posts a UI task;
                // later results with that id find nothing and do nothing.
                val snapshot = panel.pendingSnapshots.remove(planId) as SnapshotState?
                if (snapshot != null) {
                    // Posting to the main looper makes the UI task run on the main thread.
                    Handler(Looper.getMainLooper()).post(
                        UiTask(
                            panel,
                            summary,
                            plan,
                            snapshot,
                            9
                        )
                    )
                }
                return
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
