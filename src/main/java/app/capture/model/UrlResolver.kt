package app.capture.model

object UrlResolver {

    // Odoo host suffixes.
    private val odooHostSuffixes = listOf("", ".odoo.sh")

    // A web client path: /odoo/<model or action-x>/<id>[/...].
    private val odooPathPattern = Regex("""^/odoo/(?:action-[\w.]+|[\w.-]+)/(\d+)(?:/.*)?$""")

    // Figure out what the shared link points at, relative to the server the user logged into.
    fun resolve(shared: String, currentBase: String?): LinkTarget {
        val link = OdooAddress.findOdooUrl(shared) ?: return NotOdoo

        val activeBase = currentBase ?: ""
        return if (activeBase.isEmpty()) {
            OdooServerUrl(link.baseUrl)
        } else if (link.baseUrl != activeBase) {
            OdooServerUrl(link.baseUrl)
        } else {
            val model = link.model
            val rawId = link.recordId
            if (model != null && rawId != null) {
                // The link names a model and a record id.
                RecordUrl(link.baseUrl, model, shared.trim())
            } else {
                // Otherwise look for a record id in an /odoo/... path.
                val path = Regex("""^https?://[^/]+(/[^?#\s]*)""").find(shared.trim())
                    ?.groupValues?.get(1) ?: ""
                if (odooPathPattern.matches(path)) {
                    val m = odooPathPattern.find(path)!!
                    // The id must parse as an Int.
                    m.groupValues[1].toInt()
                    RecordUrl(link.baseUrl, "", shared.trim())
                } else {
                    OdooPage
                }
            }
        }
    }

}
