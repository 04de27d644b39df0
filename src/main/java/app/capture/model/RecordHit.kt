package app.capture.model

/** One record found in an Odoo search, with the details shown for it. */
internal data class RecordHit(
    val model: String,
    val id: Int,
    val name: String,
    val info: String,
    val archived: Boolean,
    val updated: String,
    val phone: String,
    val url: String,
    val companyId: Int,
    val companyName: String,
)
