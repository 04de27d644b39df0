package app.assist.state

import app.address.Address

/** Facts about the visible screen. */
data class ScreenFacts(
    val app: AppType = AppType.OTHER,
    val kind: ContactKind = ContactKind.GENERIC,
    val name: String = "",
    val nameIsNumber: Boolean = false,
    val phones: List<String> = emptyList(),
    val ownSeen: List<String> = emptyList(),
    val saidByMe: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    val websites: List<String> = emptyList(),
    val handles: List<String> = emptyList(),
    val company: String = "",
    val jobTitle: String = "",
    val category: String = "",
    val address: Address = Address(),
    val gstin: String = "",
    val about: String = "",
    val sourceUrl: String = "",
    val sourceHandle: String = "",
    val urls: List<String> = emptyList(),
    val attachments: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val needsProfileScreen: Boolean = false,
    val chatUnverified: Boolean = false,
)
