package app.records

import android.content.Context
import app.odoo.sync.BackendCache
import app.odoo.sync.ContextManager

/** The records looked up by phone, e-mail and name, saved per company ([ContextManager]'s lookup store). */
object RecordIndex {
    fun init(context: Context) = ContextManager.init(context)

    /** Fails when [init] has not run. */
    fun prepare() = ContextManager.ensureReady()

    val repo: BackendCache get() = ContextManager.backendCache
}
