package app.calls

import app.capture.model.OdooClient
import app.dispatch.AppServices
import app.dispatch.OdooHelper2

/**
 * The number index of ViewFactory2 1: the latest records with a phone number in each searched model
 * (CallLookup.index), kept in [store], the lookup cache, under the account's cache key.
 */
class CallIndexer(val store: AppServices) {
    fun fetch(client: OdooClient): LinkedHashMap<String, LookupResult> =
        CallLookup(OdooModelSource(client, false)).index(50)

    companion object {
        /** The same key as the lookups of this account. */
        fun indexKey(client: OdooClient): String = OdooHelper2.cacheKey(client)
    }
}
