package app.ui

import app.activity3.Activity2
import app.activity3.ActivityRepository
import app.capture.model.IdNameRecord

/**
 * The Odoo call of an activity row's user pick, run by OdooSession.runWithRetry with the
 * session's ActivityRepository: kind 1 assigns [task] to the picked user [record].
 */
internal class ActivityRecordCall(
    private val task: Activity2,
    private val record: IdNameRecord,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(repository: Any?): Any? = when (kind) {
        1 -> (repository as ActivityRepository).assignUser(task.id, record.recordId)
        else -> throw IllegalArgumentException("kind $kind")
    }
}
