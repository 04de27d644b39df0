package app.odoo.sync

import app.ui.PayloadHolder
import outbox.HistoryStore
import java.io.File

/** Storage for phone numbers; by default `phones.json` in [ContextManager.dir]. */
class PhoneStore(file: File) {

    val store = PayloadHolder(file, HistoryStore.PLAIN_MODE)

    /**
     * ContextManager.dir is read once, when this constructor runs.
     */
    constructor() : this(File(ContextManager.dir, "phones.json"))
}
