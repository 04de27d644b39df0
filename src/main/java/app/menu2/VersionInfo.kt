package app.menu2

/** What is known of the connected Odoo's version. */
interface VersionInfo
