package app.ui

/** The form's Odoo profile: the server address and the record types it suggests first. */
class CaptureProfile(val serverUrl: String, val suggested: Collection<String>)
