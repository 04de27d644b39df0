package app.menu

/**
 * A message from Odoo or about a login problem: its [title] (Odoo's warning title, or the
 * problem's code), the [message], and optionally a [hint] on what to do and a short [headline].
 */
class DialogMessage(
    val title: String,
    val message: String,
    val hint: String = "",
    val headline: String = "",
)
