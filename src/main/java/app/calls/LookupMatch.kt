package app.calls

/**
 * Only kind, id, name, title and partnerId are required. Any other field left out becomes an empty
 * string, 0, null revenue or open.
 */
data class LookupMatch(
    val kind: ResultKind,
    val recordId: Int,
    val name: String,
    val title: String,
    val stage: String = "",
    val revenue: Double? = null,
    val currency: String = "",
    val owner: String = "",
    val partnerId: Int,
    val nextActivity: String = "",
    val lastNote: String = "",
    val open: Boolean = true,
    val writeDate: String = "",
    val viaContact: Boolean = false,
    val companyId: Int = 0,
    val companyName: String = ""
)

/** The person or company behind the matched record (the call card's title). */
val LookupMatch.contactCompany: String get() = name
