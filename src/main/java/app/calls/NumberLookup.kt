package app.calls

import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.dispatch.OdooHelper2

/**
 * Turn a phone number into an existing Odoo match.
 */
internal class NumberLookup(
    private val owner: CallHost,
    private val mode: Mode,
) : (String) -> LookupResult? {

    /**
     * PREWARM asks OdooHelper2 for a lookup. READ_ONLY only reads entries already in the local
     * repository.
     */
    override fun invoke(number: String): LookupResult? {
        return when (mode) {
            Mode.PREWARM -> OdooHelper2.lookupNumber(owner.odooHelper, number)
            Mode.READ_ONLY -> lookupCached(number)
        }
    }

    private fun lookupCached(number: String): LookupResult? {
        val tracker = owner.odooHelper.first as AppServices
        // A number that cannot be parsed returns null before the cache is touched.
        PhoneNumbers.parseNumber(number) ?: return null
        // If building the account key throws or yields null, there is no cached answer.
        val cacheKey = try {
            OdooHelper2.cacheKey(SessionManager.instance.state)
        } catch (e: Exception) {
            null
        } ?: return null
        val key = PhoneNumbers.normalizeNumber(number)
        // A hit needs both the current account key and the normalized number. Entries are read
        // under the repository lock.
        return synchronized(tracker.third!!) {
            tracker.entries().firstOrNull { it.scope == cacheKey && it.number == key }
        }?.let {
            val ageMs = System.currentTimeMillis() - it.timestamp
            // Only found results younger than seven days are reused.
            if (it.detail.status == LookupStatus.FOUND && ageMs <= 604_800_000L) {
                // A reused hit carries the caller's raw number, keeps its matches and drops the
                // stale mark, the message and the candidates.
                it.detail.copy(
                    number = number,
                    matches = it.detail.matches,
                    stale = false,
                    message = "",
                    candidates = emptyList()
                )
            } else {
                null
            }
        }
    }

    enum class Mode { PREWARM, READ_ONLY }
}
