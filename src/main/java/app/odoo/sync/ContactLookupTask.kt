package app.odoo.sync

import android.os.Handler
import kotlin.jvm.internal.Ref

/**
 * Resolves the name on [settings] (and its alternate names) to a phone number
 * and publishes the outcome, unless a newer event superseded this lookup.
 */
class ContactLookupTask(
    private val settings: ScreenKeys,
    private val token: Long,
    private val dialedNumber: String,
    private val spokenName: String,
    private val rawPayload: ScanTrigger,
) : Runnable {
    override fun run() {
        // Names are trimmed, blanks dropped and duplicates removed in order, so settings.name is
        // always tried before any alternate name.
        val names = (listOf(settings.name) + settings.altNames)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val exact = ContextManager.exactIndex
        val twoWords = ContextManager.twoWordsIndex
        val several = ContextManager.severalIndex
        // Full name first, then the first two words, then a name shared by several numbers.
        val fullNameNumber = names.firstNotNullOfOrNull { exact.get(it) }
        val result: Outcome = if (fullNameNumber == null) {
            val twoWordsNumber = names.firstNotNullOfOrNull { twoWords.get(it) }
            if (twoWordsNumber != null) {
                NameSplit(
                    twoWordsNumber,
                    "Matched by name (first two words)",
                    "full name: none | first two words: 1 number",
                )
            } else {
                // A name that maps to a single number here does not count as shared, and the
                // lookup ends as NoNameResult.
                val shared = names.firstNotNullOfOrNull { name -> several.get(name)?.takeIf { it.size > 1 } }
                if (shared != null) {
                    AmbiguousNumbers(shared)
                } else {
                    NoNameResult.EMPTY
                }
            }
        } else {
            NameSplit(fullNameNumber, "Matched by name", "full name: 1 number")
        }
        publishIfCurrent(result)
    }

    /** Drops [result] unless a newer event superseded this lookup. */
    private fun publishIfCurrent(result: Outcome) {
        // This check comes before CallSession is touched, so a superseded lookup never overwrites
        // the last response.
        if (token != ContextManager.eventCounter) return
        synchronized(ScreenSession.lock) { ScreenSession.lastRaw = result.payload.toString() }
        when (result) {
            is NameSplit -> {
                val single = listOf(result.firstWord)
                val phones = ContextManager.settings.loadContextSettings().ownNumbers
                val resolved = ContactResolver.resolve(single, emptyList(), settings.name, phones)
                // The resolved contact always keeps the dialed number as its phone, whatever
                // number the resolver found.
                ContextManager.lookup(
                    resolved.copy(packageName = dialedNumber),
                    spokenName, rawPayload, dialedNumber, result.secondWord,
                )
            }
            // Several contacts share this name: open none of them, suggest the first number.
            is AmbiguousNumbers -> ContextManager.publish(
                CtxState(
                    token, settings, CallType.NO_KEYS, null, "", spokenName,
                    System.currentTimeMillis(), rawPayload, dialedNumber,
                    "Several contacts share this name",
                    suggest = result.numbers.first() as String,
                ),
            )
            NoNameResult.EMPTY -> ContextManager.publish(
                CtxState(
                    token, settings, CallType.NO_KEYS, null, "no_name_match", spokenName,
                    System.currentTimeMillis(), rawPayload, dialedNumber,
                ),
            )
        }
    }
}

/**
 * Runs [onReady] once [isReady] holds; until [deadline] it re-posts the
 * runnable held in [check] every 1.5 s.
 */
class ReadinessPoll(
    private val isReady: () -> Boolean,
    private val onReady: () -> Unit,
    private val deadline: Long,
    private val handler: Handler,
    private val check: Ref.ObjectRef<Runnable>,
) : Runnable {
    override fun run() {
        // Once the deadline has passed nothing is posted, so onReady never runs and polling just
        // stops.
        if (isReady()) {
            onReady()
        } else if (System.currentTimeMillis() < deadline) {
            // check.element must be set before the first retry; otherwise the poll throws instead
            // of re-posting.
            val next = check.element
                ?: throw UninitializedPropertyAccessException("lateinit property check has not been initialized")
            handler.postDelayed(next, 1500L)
        }
    }
}
