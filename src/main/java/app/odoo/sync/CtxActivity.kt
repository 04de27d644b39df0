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
     * For example "account.move:42". Ids alone can repeat across models, so the model is part of
     * the key.
     */
    val resRef: String get() = "$resModel:$resId"
}
