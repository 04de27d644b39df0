/*
 * Holds one scheduled activity and rebuilds it from the snapshot cache's short-key JSON. There
 * every key is optional, and a missing one falls back to an opt default instead of failing.
 */
package app.odoo.sync

/** One scheduled activity on a record. */
data class CtxActivity(
    val id: Int,
    val resModel: String,
    val resId: Int,
    val resName: String,
    val summary: String,
    val typeName: String,
    val deadline: String,
    val userName: String,
    val userId: Int,
    val companyId: Int = 0,
    val state: String = "",
    val category: String = "",
    val icon: String = "",
    val note: String = "",
    val userTz: String = "",
    val canWrite: Boolean = true,
    val readAt: Long = 0L,
) {
    /**
     * Joins model and id with a colon, so model crm.lead with id 7 gives crm.lead:7, one string
     * per target record.
     */
    val resRef: String get() = "$resModel:$resId"

    /**
     * fromJson never throws on missing keys. Absent ints and readAt read 0, absent strings read
     * empty, and canWrite defaults to true, the same as the constructor.
     */
    companion object {
        /** Reads one activity as the snapshot cache writes it (short keys). */
        @JvmStatic fun fromJson(o: org.json.JSONObject): CtxActivity = CtxActivity(
            id = o.optInt("id"), resModel = o.optString("m"), resId = o.optInt("r"), resName = o.optString("rn"),
            summary = o.optString("s"), typeName = o.optString("t"), deadline = o.optString("d"),
            userName = o.optString("un"), userId = o.optInt("ui"), companyId = o.optInt("c"), state = o.optString("st"),
            category = o.optString("ct"), icon = o.optString("ic"), note = o.optString("no"),
            userTz = o.optString("tz"), canWrite = o.optBoolean("cw", true), readAt = o.optLong("ra"),
        )
    }
}
