package app.capture.model

/**
 * What was learned about an Odoo instance after connecting: server version, identity, database,
 * auth mode and the companies the user can see.
 */
data class ConnectionReport(
    val serverVersion: String,
    val userName: String,
    val login: String,
    val db: String,
    val uid: Int,
    val mode: AuthMode,
    val companies: List<IdNameRecord>,
    /** The current company, or null when there is none. */
    val currentCompany: IdNameRecord?
) {
    /**
     * One-line summary: server version, user name, database and, when there are any, the number of companies.
     */
    fun describe(): String = buildString {
        append("Odoo ").append(serverVersion)
        append(", ").append(userName)
        append(", database ").append(db)
        val visible = companies.size
        // No companies adds nothing; one gives ", 1 company", three give ", 3 companies". Blank
        // fields still keep their labels.
        if (visible > 0) append(", ").append(visible).append(if (visible == 1) " company" else " companies")
    }

    /** [describe], as the connect result line shows it. */
    val summary: String get() = describe()
}
