package app.calls

import app.odoo.sync.CtxRecord

/** A record offered as the host of the after-call note; [record] is the Odoo record. */
class ChatLine(val record: CtxRecord)
