package app.odoo.sync

import app.calls.PhoneKey

/** A token: the original text plus its normalised [key]. [header]
 *  marks a heading token rather than a body token. */
data class PhoneToken(val raw: String, val key: PhoneKey, val header: Boolean)
