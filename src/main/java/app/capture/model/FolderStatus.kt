package app.capture.model

/** The title and explanation of login states the app refuses. */
object FolderStatus {
    class Text(val title: String, val message: String)

    /** The browser login belongs to a portal or public user, not an internal one. */
    val accessDenied = Text(
        "This Odoo user cannot use the app.",
        "Log in with an internal (employee) user of this Odoo, not a portal or public one.",
    )
}
