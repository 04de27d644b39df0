package app.assist.state

import app.odoo.sync.CtxRecord

/**
 * The record picked for the capture: [author] the record, [fresh] when it updates the open form
 * (else it only gets a note), [auto] when it was picked without the user.
 */
data class RecordFlags(val author: CtxRecord, val fresh: Boolean, val auto: Boolean)
