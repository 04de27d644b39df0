package app.menu

/**
 * What a search query was recognised as. [text] is the trimmed query and [kind] one of "pan",
 * "gstin", "ref", "email", "url", "phone", "name" or "text"; the part that matches the kind is
 * filled in, the others stay null. [query] is the name to search for (kind "name").
 */
class LookupResult(
    val text: String,
    val kind: String,
    val query: String? = null,
    val modelInfo: DocRef? = null,
    val code: TaxCode? = null,
    val partialCode: String? = null,
    val email: Email? = null,
    val phone: Phone? = null,
    val website: Website? = null,
) {
    /** A document number: the reference as typed ([model]), its [kind] ("sale", "invoice", ...) and the [models] that use it. */
    class DocRef(val model: String, val kind: String, val models: List<String>)

    /** A full GSTIN [value] (upper case) and whether its check character is right. */
    class TaxCode(val value: String, val checksumOk: Boolean)

    /** An e-mail [address] (lower case), its [domain], and whether that domain is a public mail service. */
    class Email(val address: String, val domain: String, val isPublicDomain: Boolean)

    /** The last ten (at least seven) [digits] of a phone number. */
    class Phone(val digits: String)

    /** A website's [host], without "www.". */
    class Website(val host: String)
}
