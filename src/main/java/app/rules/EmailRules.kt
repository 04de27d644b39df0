/*
 * Cleans a raw email string and classifies it. normalize strips wrapping characters and trailing
 * punctuation, removes whitespace and lowercases, then checks the result against emailPattern. It
 * then looks the domain up in the typo, disposable and reserved tables and tests the local part
 * against the role and placeholder patterns, all held on EmailRules. A recognized typo only fills
 * the suggestion fields; the address itself stays as typed, but the checks that follow use the
 * corrected domain.
 */
package app.rules

object EmailRules {
    /**
     * Keys are whole domains, matched exactly after lowercasing; a domain not found here falls
     * through to the top-level-domain check in normalize.
     */
    val domainTypos: Map<String, String> = mapOf(
        "gmial.com" to "gmail.com", "gmai.com" to "gmail.com", "gmal.com" to "gmail.com",
        "gnail.com" to "gmail.com", "gmaill.com" to "gmail.com", "gamil.com" to "gmail.com",
        "gmali.com" to "gmail.com", "gmil.com" to "gmail.com", "gmail.co" to "gmail.com",
        "gmail.cm" to "gmail.com", "gmail.om" to "gmail.com", "gmail.comm" to "gmail.com",
        "gmail.coom" to "gmail.com", "gmail.con" to "gmail.com", "gmail.cmo" to "gmail.com",
        "gmail.vom" to "gmail.com", "gmail.xom" to "gmail.com", "hotmial.com" to "hotmail.com",
        "hotmal.com" to "hotmail.com", "hotmai.com" to "hotmail.com", "hotmil.com" to "hotmail.com",
        "hotmail.co" to "hotmail.com", "hotmail.con" to "hotmail.com", "yaho.com" to "yahoo.com",
        "yahooo.com" to "yahoo.com", "yhoo.com" to "yahoo.com", "yahoo.con" to "yahoo.com",
        "yaho.co.in" to "yahoo.co.in", "yahoo.co" to "yahoo.com", "yahoo.in.com" to "yahoo.co.in",
        "outlok.com" to "outlook.com", "outllok.com" to "outlook.com", "outlook.co" to "outlook.com",
        "outloo.com" to "outlook.com", "outlook.con" to "outlook.com", "redifmail.com" to "rediffmail.com",
        "rediffmial.com" to "rediffmail.com", "iclud.com" to "icloud.com", "icloud.co" to "icloud.com",
    )

    /**
     * Applied only to the last dot-separated label, e.g. shop.co.con becomes shop.co.com.
     */
    val tldTypos: Map<String, String> = mapOf(
        "con" to "com", "cmo" to "com", "coom" to "com", "comm" to "com",
        "cpm" to "com", "vom" to "com", "xom" to "com", "ocm" to "com", "c0m" to "com",
    )

    val disposableDomains: Set<String> = setOf(
        "mailinator.com", "guerrillamail.com", "guerrillamail.net", "sharklasers.com",
        "10minutemail.com", "tempmail.com", "temp-mail.org", "tempmail.net",
        "yopmail.com", "trashmail.com", "getnada.com", "dispostable.com",
        "maildrop.cc", "throwawaymail.com", "fakeinbox.com", "mailnesia.com",
        "mintemail.com", "moakt.com", "emailondeck.com", "tempail.com",
        "mohmal.com", "burnermail.io", "spamgourmet.com", "mailcatch.com",
    )

    val reservedDomains: Set<String> = setOf(
        "example.com", "example.org", "example.net", "test.com",
        "domain.com", "email.com", "abc.com", "xyz.com",
    )

    val roleAddressPattern: Regex =
        Regex(
            "^(info|sales|admin|support|contact|office|enquiry|enquiries|inquiry|hello|hr|accounts|account|billing|" +
                "marketing|team|help|service|careers|jobs|mail|webmaster|noreply|no-reply|donotreply|do-not-reply)\$",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Case-sensitive, but normalize lowercases the local part before matching it.
     */
    val placeholderPattern: Regex = Regex("^(test|testing|asdf|dummy|none|na|nil)$")

    /**
     * Requires a final alphabetic label of at least two letters; the local part may contain
     * consecutive dots here, so normalize rejects ".." separately.
     */
    val emailPattern: Regex = Regex(
        "^[A-Za-z0-9!#\$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$",
    )

    /** Domain typos become a suggestion, not an automatic repair. */
    fun normalize(email: String?): EmailValidationResult? {
        // Null and blank input both return null rather than an invalid result.
        var e = (email ?: "").trim()
        if (e.isEmpty()) return null
        e = e.replace(Regex("^mailto:", RegexOption.IGNORE_CASE), "")
        for (k in 0 until 3) {
            e = e.replace(Regex("^[<(\"'\\s]+|[>)\"'\\s]+\$"), "")
            e = e.replace(Regex("[.,;:!?]+\$"), "")
        }
        e = e.replace(Regex("\\s+"), "").lowercase()
        val at = e.indexOf('@')
        // Validity is decided here from the cleaned string; a later typo suggestion never changes
        // it.
        val result = EmailValidationResult(e, emailPattern.matches(e) && !e.contains(".."), null, null, null, false, false, false)
        // With no @, or @ in first position, the result keeps every flag false and no suggestion.
        if (at <= 0) return result
        val local = e.substring(0, at)
        var domain = e.substring(at + 1)
        var fixed = result
        var t = domainTypos[domain]
        if (t == null) {
            // Fall back to correcting only the top-level domain.
            val m = Regex("^(.*)\\.([a-z0-9]+)$").find(domain)
            // The greedy first group keeps everything before the last dot.
            if (m != null && m.groupValues[2] in tldTypos) t = "${m.groupValues[1]}.${tldTypos.getValue(m.groupValues[2])}"
        }
        if (t != null && t != domain) {
            fixed = fixed.copy(typoFrom = domain, typoTo = t, suggestion = "$local@$t")
            // Later flags test the corrected domain, so yopmail.con is flagged disposable as
            // yopmail.com.
            domain = t
        }
        // Role and placeholder names are judged on the local part alone; a reserved domain also
        // sets placeholder.
        return fixed.copy(
            disposable = domain in disposableDomains,
            role = roleAddressPattern.matches(local),
            placeholder = domain in reservedDomains || placeholderPattern.matches(local),
        )
    }
}
