package app.odoo.sync

/** Whether a record kind could be searched, whether more matches exist, and why it is not available. */
data class KindInfo(
    val kind: RecordKind,
    val available: Boolean = true,
    val hasMore: Boolean = false,
    val reason: String = "",
) {
    companion object {
        /** Reads one kind as the snapshot cache writes it: "k" kind, "a" available, "m" more matches, "r" reason. */
        @JvmStatic fun withMore(o: org.json.JSONObject): KindInfo = KindInfo(
            RecordKind.valueOf(o.getString("k")), o.optBoolean("a", true), o.optBoolean("m"), o.optString("r"))
    }
}
