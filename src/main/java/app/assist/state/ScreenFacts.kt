package app.assist.state

import app.address.Address

/** Facts about the visible screen. */
data class ScreenFacts(
    val app: AppType = AppType.OTHER,
    val kind: ContactKind = ContactKind.GENERIC,
    val name: String = "",
    val nameIsNumber: Boolean = false,
    val phones: List<NumberEntry> = emptyList(),
    val ownSeen: List<String> = emptyList(),
    val saidByMe: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    val websites: List<String> = emptyList(),
    val handles: List<PlatformTag> = emptyList(),
    val company: String = "",
    val jobTitle: String = "",
    val category: String = "",
    val address: Address = Address(),
    val gstin: String = "",
    val about: String = "",
    val sourceUrl: String = "",
    val sourceHandle: String = "",
    val urls: List<String> = emptyList(),
    val attachments: List<ScreenEntry> = emptyList(),
    val notes: List<String> = emptyList(),
    val needsProfileScreen: Boolean = false,
    val chatUnverified: Boolean = false,
    /** The package of the app the screen was read from. */
    val packageName: String = "",
) {
    /** The name to prefill: none when the screen's name is only a number. */
    val effectivePrefillName: String get() = if (nameIsNumber) "" else name
    val effectivePrefillEmails: List<String> get() = emails
    val effectivePrefillTitle: String get() = jobTitle

    /** A chat title that is only a number is no name to pass on. */
    val suppressChatName: Boolean get() = nameIsNumber

    // RecordEditDispatcher's names: the screen's entries, its numbers as facts, the subject
    // (company) and title (job title), and locked for an unverified chat.
    val activities: List<ScreenEntry> get() = attachments
    fun copy(activities: List<ScreenEntry>): ScreenFacts = copy(attachments = activities)
    val facts: List<NumberEntry> get() = phones
    val subject: String get() = company
    val title: String get() = jobTitle
    val locked: Boolean get() = chatUnverified
}
