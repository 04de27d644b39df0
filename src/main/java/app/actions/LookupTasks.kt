package app.actions

import app.dispatch.OdooLookup
import app.dispatch.OdooSyncHelper
import app.rules.FieldInfo

/**
 * Kind 5: finds the tag [tag] among the records of [tagField]'s relation. Gives (record or null,
 * null), or (null, the reason) when Odoo could not be asked.
 */
class LookupTasks(
    private val helper: OdooSyncHelper,
    private val fields: Map<String, FieldInfo>,
    private val tagField: String,
    private val tag: String,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = try {
        Pair((helper.target as OdooLookup).findByName(fields.getValue(tagField).relation ?: "", tag), null)
    } catch (e: Exception) {
        Pair(null, OdooSyncHelper.errorMessage(e))
    }
}
