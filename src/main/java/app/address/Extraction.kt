package app.address

import java.time.LocalDate
import java.time.LocalTime

// Fields extracted from captured text.
data class Extraction(
    // Core
    val text: String = "",
    val title: String = "",
    // Contact
    val name: String = "",
    val company: String = "",
    val jobTitle: String = "",
    val website: String = "",
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val urls: List<String> = emptyList(),
    // Schedule
    val date: LocalDate? = null,
    val time: LocalTime? = null,
    val urgent: Boolean = false,
    val appLabel: String = "",
    val packageName: String = "",
    val suggested: List<String> = emptyList(),
    val suggestedReason: String = "",

    // AI
    val aiNote: String = "",
    val scenarioId: String = "",
    val scenarioLabel: String = "",
    val scenarioConfidence: Int = 0,
    val restricted: Boolean = false,
    val notices: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
    val lang: String = "",
    val redacted: Boolean = false,
    val injection: Boolean = false,
    val subject: String = "",
    // Follow-up
    val followUp: Boolean = false,
    val followUpSummary: String = "",
    val followUpDate: LocalDate? = null,
    val dueHint: String = "",
    val dueAmbiguous: Boolean = false,

    val dueCandidate: LocalDate? = null,
    // Financial
    val amount: Double? = null,
    val amountCurrency: String = "",
    val gstin: String = "",
    val pan: String = "",
    val pin: String = "",
    // Shared link
    val sourceUrl: String = "",
    val utmTags: List<String> = emptyList(),
    // Structured address
    val address: Address = Address(),
    // Which contact fields were filled from Odoo (cleared with the fields while confirmation is pending)
    val origins: FieldOrigins = FieldOrigins(),
    // Consent: when it was given and when it was revoked (epoch ms), none until recorded
    val consentGiven: Long? = null,
    val consentRevoked: Long? = null
) {
    /**
     * Returns an empty string rather than null when no email was extracted, so callers can use the
     * result directly.
     */
    fun firstEmail(): String = emails.firstOrNull() ?: ""
    /**
     * Empty string when the phone list is empty, matching the other String fields' default.
     */
    fun firstPhone(): String = phones.firstOrNull() ?: ""
    /**
     * getOrNull(1) yields an empty string when fewer than two phones exist, instead of throwing.
     * For example, phones = ["123"] gives "".
     */
    fun secondPhone(): String = phones.getOrNull(1) ?: ""
}
