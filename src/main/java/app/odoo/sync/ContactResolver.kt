/*
 * Turns a parsed screen into ordered, de-duplicated phone and email keys plus a contact name for
 * matching. buildScreenContacts collects phones through addContact and cleans the emails itself.
 * resolve wraps plain lists in a ParsedScreen and goes through the same path.
 */
package app.odoo.sync

import app.calls.ParsedPhone
import app.calls.PhoneNumbers
import com.synoria.capture.assist.ParsedScreen

internal object ContactResolver {
    /**
     * Requires a local part, one @, and a domain ending in a dot and at least two letters.
     */
    private val EMAIL_PATTERN = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")

    /**
     * Build the ordered, de-duplicated phone/email keys for one screen. [ownNumbers] are dropped
     * to avoid self-match.
     */
    fun buildScreenContacts(screen: ParsedScreen, ownNumbers: List<String>): ScreenKeys {
        // Own numbers that fail to parse are dropped, so they never block a match.
        val own = ownNumbers.mapNotNull(PhoneNumbers::parseNumber)
        val excluded = emptyList<String>().toSet()
        val emailsTo = LinkedHashSet<String>()
        val phones = mutableListOf<PhoneToken>()

        // The chat phone goes in first, so it leads the list and wins over later duplicates.
        if (screen.chatPhone.isNotBlank()) addContact(own, phones, screen.chatPhone, named = true)

        screen.phones.forEach { addContact(own, phones, it, named = false) }
        // Link-only phones come after visible ones and are dropped when they repeat an earlier
        // number.
        screen.linkOnlyPhones.forEach { addContact(own, phones, it, named = false) }
        (screen.emails + screen.linkOnlyEmails)
            .mapNotNull { raw -> raw.trim().trim('<', '>', '.', ',', ';', ':').lowercase().takeIf(EMAIL_PATTERN::matches) }
            .filter { it.length <= 120 }.filterNot(excluded::contains).forEach(emailsTo::add)

        // The chat name is used only for a one-to-one chat with no chat phone; otherwise the first
        // screen name is used, or "".
        var contactName = if (screen.oneToOneChat && screen.chatPhone.isBlank()) screen.chatName else ""
        if (contactName.isBlank()) contactName = screen.names.firstOrNull().orEmpty()
        // Caps the output at six phones and four emails, keeping the earliest.
        return ScreenKeys(phones.take(6), emailsTo.take(4), contactName.trim(),
            screen.packageName, screen.webUri)
    }

    /** Builds the keys from plain phone and email lists and an optional name. */
    fun resolve(phones: List<String>, emails: List<String>, name: String = "", ownNumbers: List<String> = emptyList()): ScreenKeys =
        buildScreenContacts(ParsedScreen("", emails, phones, listOfNotNull(name.takeIf { it.isNotBlank() })), ownNumbers)

    /**
     * Skips numbers that fail to parse, match an own number, or match one already in the list
     * under isSameNumber; the stored display text is the formatted raw input.
     */
    private fun addContact(own: List<ParsedPhone>, out: MutableList<PhoneToken>, rawPhone: String, named: Boolean) {
        val key = PhoneNumbers.parseNumber(rawPhone) ?: return
        if (own.any { PhoneNumbers.isSameNumber(it, key) }) return
        if (out.any { PhoneNumbers.isSameNumber(it.key, key) }) return
        out += PhoneToken(PhoneNumbers.formatNumber(rawPhone), key, named)
    }
}
