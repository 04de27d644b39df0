/*
 * Holds a parsed Odoo server version. formatVersion rebuilds the "saas~major.minor" or
 * "major.minor" prefix that pattern matches.
 */
package app.domain

data class OdooVersion(
    val major: Int,
    val minor: Int,
    val saas: Boolean,
    val enterprise: Boolean,
    val level: String,
    val raw: String
) {
    fun formatVersion(): String {
        val head = if (saas) "saas~$major" else "$major"
        return "$head.$minor"
    }

    companion object {
        /**
         * Groups: optional "saas~", then one- or two-digit major and minor.
         */
        val pattern = Regex("^\\s*(saas~)?(\\d{1,2})\\.(\\d{1,2})")
    }
}
