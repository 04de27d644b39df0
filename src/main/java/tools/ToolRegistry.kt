package tools

import app.odoo.sync.ContextManager

/** The context toolbar's set-up, as its workers need it before they read from Odoo. */
object ToolRegistry {
    /** The toolbar is set up and its Odoo session signed in ([ContextManager.ensureSession]). */
    fun ensureLoaded() = ContextManager.ensureSession()
}
