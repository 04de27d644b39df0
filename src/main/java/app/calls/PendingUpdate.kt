package app.calls

import app.activity3.ActivityRepository
import app.activity3.PlanTask
import app.odoo.sync.writeStage
import odoo.ActivityType

/**
 * A change made ahead. Kind 11 (ActionRunnable2 8, the restore from a pasted settings file) puts the
 * restored settings, the first of the pair [target], in place of the stored [current] ones. Kind 22
 * (ActionRunnable2 25) moves the task [target] to the stage [current] in Odoo, through the
 * repository it is given.
 */
class PendingUpdate(private val target: Any?, private val kind: Int, private val current: Any?) : (Any?) -> Any? {
    override fun invoke(stored: Any?): Any? = when (kind) {
        22 -> {
            val repository = stored as ActivityRepository
            writeStage(repository.client, "project.task", (target as PlanTask).id, (current as ActivityType).stageId)
            Unit
        }
        else -> (target as Pair<*, *>).first
    }
}
