/*
 * Outcome variant that carries only an error message.
 */
package app.odoo.sync

internal data class Failed(val message: String) : Outcome()
