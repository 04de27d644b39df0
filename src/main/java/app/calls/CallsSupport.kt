package app.calls

import org.json.JSONObject

/** The call features' permissions and the lookup cache's stored results, as AppServices reads them. */
object CallsSupport {
    /** The permissions the call features need ([SimSupport.callPermissions]). */
    @JvmField
    val REQUIRED_PERMISSIONS: Array<String> = SimSupport.callPermissions

    /** A cached lookup result as AppServices.saveEntries wrote it ([SimSupport.parseRecordBatch]). */
    @JvmStatic
    fun parseResult(obj: JSONObject): LookupResult = SimSupport.parseRecordBatch(obj)
}
