/*
 * Holds process-wide state for the screen being handled. begin takes a new session id from the
 * wall clock and resets every field. setContacts then replaces the contact fields. Both write
 * under lock.
 */
package app.odoo.sync

import app.calls.ParsedPhone
import app.calls.PhoneNumbers

/** State of the screen currently being handled. */
object ScreenSession {
    /**
     * begin and setContacts make their writes while holding this lock.
     */
    internal val lock = Any()
    var sessionId: Long = 0L; private set
    var originName = ""; private set
    var packageName = ""; private set
    var source = ""
    val contacts = ArrayList<ParsedPhone>()
    var contactName = ""; private set
    var emails = ""; private set
    var rows = ArrayList<Any>()
    var extraRows = ArrayList<Any>()
    var chatLabel = ""
    var stamp = 0L
    var page = ""; private set
    var note = ""
    var detail = ""
    var listIndex = 0
    var lastRaw = ""

    val matcherLabel = "d10 wildcard | d10 plain"
    private val idProvider: () -> Long = { System.currentTimeMillis() }

    /**
     * Reset per-screen state, advance the session and record the package and origin.
     */
    fun begin(packageName: String, originName: String) {
        // The id is read before taking the lock, and its value is epoch milliseconds.
        val id = idProvider()
        synchronized(lock) {
            sessionId = id; ScreenSession.originName = originName; ScreenSession.packageName = packageName
            source = ""; contacts.clear(); contactName = ""; emails = ""
            // The row lists are replaced rather than cleared, so a reference taken in an earlier
            // session keeps its old rows, while contacts is cleared in place.
            rows = ArrayList(); extraRows = ArrayList(); chatLabel = ""; stamp = 0L
            page = ""; note = ""; detail = ""; listIndex = 0; lastRaw = ""
        }
    }

    fun setContacts(source: String, contactName: String, emails: String, contacts: List<ParsedPhone>) {
        synchronized(lock) {
            this.source = source; this.contacts.clear(); this.contacts.addAll(contacts)
            this.contactName = contactName; this.emails = emails
        }
    }

    /** Last four digits of [raw] plus its digit count, or "" when it has fewer than four digits. */
    fun maskNumber(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // For example, "12" gives "" because it has only two digits.
        if (digits.length < 4) return ""
        // Uses the length of the parsed E.164 form, else the national form. If parsing fails,
        // "12-34" gives the digit count and the result "...1234 (4 digits)".
        val count = PhoneNumbers.parseNumber(raw)?.let { it.e164 ?: it.national }?.length ?: digits.length
        return "..." + digits.takeLast(4) + " (" + count + " digits)"
    }

}
