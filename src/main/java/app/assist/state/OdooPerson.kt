package app.assist.state

import app.odoo.sync.RecordKind

/**
 * A normalized person record pulled from Odoo.
 */
data class OdooPerson(
    val kind: RecordKind,
    val model: String,
    val id: Int,
    val title: String,
    val contactName: String,
    val company: String = "",
    val email: String,
    val phone: String,
    val mobile: String = "",
    val street: String = "",
    val street2: String = "",
    val city: String = "",
    val zip: String = "",
    val state: String = "",
    val country: String = "",
    val website: String = "",
    val jobTitle: String = "",
    val salesperson: String,
    val tags: List<String>,
    val stage: String = "",
    val partnerId: Int,
    val companyId: Int,
    val companyName: String,
    val vat: String = ""
) {
    /** All phone/mobile values (phone first), de-duplicated by their last 10 digits, in priority order. */
    val phoneNumbers: List<String>
        get() = listOf(phone, mobile)
            .filter { it.isNotBlank() }
            .distinctBy { TextNormalizer.digitsOnly(it).takeLast(10) }
}
