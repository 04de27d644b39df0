package app.companies

import app.calls.TextNormalizer
import app.util.NameLookup
import contacts.ContactCache

/**
 * The kind of [ActivityDraft] that nothing builds, moved here unchanged: 22 resolves a contact
 * name hint.
 */
class ActivityDraft2(val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(derived: Any?): Any? {
        return when (kind) {
            22 -> {
                val hint = derived as String
                // A cache hit returns straight out of invoke, so normalization and the resolver
                // are skipped.
                ContactCache.current?.lookup(hint)?.let { return it }
                val key = TextNormalizer.normalize(hint)
                // A hint that normalizes to blank never reaches the resolver.
                if (key.isBlank()) {
                    null
                } else {
                    // A missing resolver and any exception it throws both yield null rather than
                    // propagating.
                    runCatching { NameLookup.resolver?.invoke(key) }.getOrNull()
                }
            }
            else -> Unit
        }
    }
}
