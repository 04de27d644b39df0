/*
 * A LinkTarget that carries only the Odoo server's base URL.
 */
package app.capture.model

class OdooServerUrl(val baseUrl: String) : LinkTarget()
