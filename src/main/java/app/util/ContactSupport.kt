package app.util

import app.calls.CallCardDataLookup

/**
 * The phone's contact lookup the call card uses to name a caller: set while contacts may be read
 * (READ_CONTACTS granted and contact matching on), null otherwise.
 */
object ContactSupport {
    @JvmField
    @Volatile
    var provider: CallCardDataLookup? = null
}
