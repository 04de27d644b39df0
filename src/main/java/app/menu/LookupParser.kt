package app.menu

import app.rules.EmailRules
import app.util.normalizeDigits
import java.net.URI

/** Recognises what a search query is: a PAN or GSTIN, a document number, an e-mail, a website, a phone number or a name. */
object LookupParser {
    private val PAN = Regex("^[A-Z]{5}[0-9]{4}[A-Z]$")
    private val GSTIN = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][0-9A-Z]Z[0-9A-Z]$")
    private val PHONE = Regex("^\\+?[0-9 ()./-]{7,20}$")
    private val WEBSITE = Regex("^(https?://)?(www\\.)?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}(/\\S*)?$", RegexOption.IGNORE_CASE)
    private val NAME = Regex("^[\\p{L}][\\p{L} .'&-]*$")
    private const val GSTIN_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /** Document numbers by the kind of document, with the models that number them so. */
    private val DOC_REFS: List<Triple<String, Regex, List<String>>> = listOf(
        Triple("id", Regex("^#([0-9]{1,9})$"), ModelSearch.modelNames),
        Triple("invoice", Regex("^(R?INV|R?BILL)/[0-9]{4}/[0-9]+$"), listOf("account.move")),
        Triple("sale", Regex("^S[0-9]{4,}$"), listOf("sale.order")),
        Triple("purchase", Regex("^P[0-9]{4,}$"), listOf("purchase.order")),
        Triple("mo", Regex("^[A-Z0-9]+/MO/[0-9]+$"), listOf("mrp.production")),
        Triple("picking", Regex("^[A-Z0-9]+/(IN|OUT|INT|PICK|PACK)/[0-9]+$"), listOf("stock.picking")),
        Triple("rma", Regex("^[A-Z0-9]+/RET/[0-9]+$|^RMA[0-9]+$"), listOf("stock.picking")),
    )

    /** Mail services anyone can sign up to: the domains the e-mail rules correct typos towards. */
    private val PUBLIC_MAIL_DOMAINS: Set<String> = EmailRules.domainTypos.values.toSet() + EmailRules.disposableDomains

    fun parse(raw: String?): LookupResult {
        val text = (raw ?: "").trim()
        val upper = text.uppercase()
        if (GSTIN.matches(upper)) {
            return LookupResult(text, "gstin", code = LookupResult.TaxCode(upper, gstinChecksumOk(upper)))
        }
        // A PAN is also the middle of every GSTIN of that holder, so it is searched as part of one.
        if (PAN.matches(upper)) return LookupResult(text, "pan", partialCode = upper)
        for ((kind, pattern, models) in DOC_REFS) {
            val match = pattern.matchEntire(upper) ?: continue
            val reference = if (kind == "id") match.groupValues[1] else upper
            return LookupResult(text, "ref", modelInfo = LookupResult.DocRef(reference, kind, models))
        }
        if (EmailRules.emailPattern.matches(text)) {
            val address = text.lowercase()
            val domain = address.substringAfter('@')
            return LookupResult(text, "email", email = LookupResult.Email(address, domain, domain in PUBLIC_MAIL_DOMAINS))
        }
        if (PHONE.matches(text)) {
            val digits = normalizeDigits(text)
            if (digits != null) return LookupResult(text, "phone", phone = LookupResult.Phone(digits))
        }
        if (' ' !in text && WEBSITE.matches(text)) {
            val withScheme = if (text.contains("://")) text else "http://$text"
            val host = runCatching { URI(withScheme).host }.getOrNull()?.lowercase()?.removePrefix("www.")
            if (!host.isNullOrEmpty()) return LookupResult(text, "url", website = LookupResult.Website(host))
        }
        if (NAME.matches(text)) return LookupResult(text, "name", query = text)
        return LookupResult(text, "text")
    }

    /** The GSTIN check character: weights 1 and 2 in turn over the first 14 characters, base 36. */
    private fun gstinChecksumOk(gstin: String): Boolean {
        var sum = 0
        for (i in 0 until 14) {
            val product = GSTIN_CHARS.indexOf(gstin[i]) * (if (i % 2 == 0) 1 else 2)
            sum += product / 36 + product % 36
        }
        return GSTIN_CHARS[(36 - sum % 36) % 36] == gstin[14]
    }
}
