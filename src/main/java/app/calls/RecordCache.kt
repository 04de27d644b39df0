package app.calls

/**
 * One cached number lookup: the account it was made under ([scope], OdooHelper2.cacheKey), the
 * normalized [number], when it was stored and the result.
 */
data class RecordCache(val scope: String, val number: String, val timestamp: Long, val detail: LookupResult)
