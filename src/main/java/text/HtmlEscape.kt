package text

import app.handover.OwnerHandover

/**
 * This text with &, < and > written as HTML entities.
 */
fun String.escapeHtml(): String = OwnerHandover.escapeHtml(this)
