package app.assist.state

import app.calls.PhoneNumbers

/**
 * Resolves which numbers / emails should be blocked.
 *
 * Sources are pluggable; by default every source is empty, so nothing is blocked.
 */
object BlockList {

    /** Blocked contact phone numbers. */
    @Volatile
    var phoneSource: () -> List<String> = { emptyList() }

    /** Additional blocked phone numbers. */
    @Volatile
    var blockedNumbersSource: () -> List<String> = { emptyList() }

    /** Blocked email addresses. */
    @Volatile
    var emailSource: () -> List<String> = { emptyList() }

    /** True if [number] matches any blocked/extra number. */
    fun isBlockedNumber(number: String, extra: List<String>): Boolean {
        // A number that cannot be parsed is never reported as blocked.
        val target = PhoneNumbers.parseNumber(number) ?: return false
        // Sources are re-read on every call, so changes apply immediately.
        return (blockedNumbers() + extra).any { raw ->
            val parsed = PhoneNumbers.parseNumber(raw) ?: return@any false
            PhoneNumbers.isSameNumber(parsed, target)
        }
    }

    /** True if [email] matches a blocked address (case-insensitive). */
    fun isBlockedEmail(email: String): Boolean {
        // A throwing source counts as empty, so no email is blocked.
        val blocked = (runCatching { emailSource() }.getOrElse { emptyList() })
            .map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // Exact match after trim and lowercase; no partial or domain matching.
        return email.trim().lowercase() in blocked
    }

    /**
     * Each source fails separately, so one throwing still keeps the other's numbers.
     */
    fun blockedNumbers(): List<String> =
        ((runCatching { phoneSource() }.getOrElse { emptyList() }) +
            (runCatching { blockedNumbersSource() }.getOrElse { emptyList() }))
            .filter { it.isNotBlank() }
}
