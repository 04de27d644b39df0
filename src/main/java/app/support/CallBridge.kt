package app.support

import android.content.Context
import app.calls.CallLogRow
import app.calls.InCallModel
import app.calls.LookupResult

/**
 * What the call tracker talks through: the overlay side shows each [InCallModel] through
 * [callback] (null, null hides it), the lookup side resolves a number in Odoo and reads the
 * phone's recent calls.
 */
interface CallBridge {
    val context: Context?
    val callback: (Context?, InCallModel?) -> Unit

    fun lookup(number: String): LookupResult

    fun recentCalls(sinceMs: Long, limit: Int): List<CallLogRow>
}
