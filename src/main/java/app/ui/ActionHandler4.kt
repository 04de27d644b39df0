package app.ui

import android.graphics.Bitmap
import app.activity.ActivityHolder
import app.calls.DispatchRunnable
import app.calls.EventTask
import app.capture.model.Mode
import app.capture.model.OdooModels
import app.menu2.CatalogEntry
import app.util.CanonicalFormatter
import app.util.DesignSettings
import kotlinx.coroutines.launch
import outbox.ExitChoice as DraftChoice
import outbox.DraftData

// Callbacks of a CaptureFormPanel; kind selects which one this instance runs.
/**
 * ActionHandler's kind 1, which nothing builds and which needs app.calls.EventTask (existing nowhere),
 * moved here as it was.
 */
internal class ActionHandler4(
    private val owner: CaptureFormPanel,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * kind picks the branch, and any kind outside 0 to 10 falls through to the chip-tap branch,
     * which expects a model id. Each branch casts value to one fixed type, so a value of another
     * type throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? = when (kind) {
        1 -> {
            val mode = value as Mode
            owner.scope.launch(block = EventTask(owner, mode, null, 12))
            Unit
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
