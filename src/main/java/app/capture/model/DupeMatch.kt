package app.capture.model

/**
 * A possible duplicate record: [model] and [id] identify it, [url] links to it and [reasons]
 * list why it matched. [companyId]/[companyName] name its company; [otherCompany] flags a match
 * from another company.
 */
data class DupeMatch(val model: String, @JvmField val id: Int, val name: String, val info: String,
                val archived: Boolean, val strong: Boolean, val url: String, val reasons: List<String>,
                val companyId: Int = 0, val companyName: String = "", val otherCompany: Boolean = false) {
    // The names the duplicate warning (DuplicateCheckPanel) reads.
    val subtitle: String get() = info
    val tags: List<String> get() = reasons
    val inOtherCompany: Boolean get() = otherCompany
}
