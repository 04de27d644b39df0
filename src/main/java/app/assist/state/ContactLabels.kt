package app.assist.state

/**
 * Tells contact names apart from the app's own UI labels and record references.
 */
object ContactLabels {
    /** English UI strings (lowercase) that mean "no name here". */
    private val uiPhrases = listOf(
        "unknown contact",
        "no verified customer phone number",
        "verified customer phone",
        "open the contact's profile",
        "open the contacts profile",
        "open a chat or a contact",
        "scan again",
        "scan this screen",
        "scan the screen",
        "tap the scan button",
        "live waiting",
        "live ·",
        "live mode",
        "live: ",
        "pin the panel",
        "waiting for",
        "no phone number",
        "is not known yet",
        "the app remembers",
        "remembers the number",
        "number remembered",
        "remembered from",
        "found in odoo",
        "nothing in odoo",
        "no lead, applicant",
        "no verified",
        "looking it up",
        "looking up in odoo",
        "find in odoo",
        "open full context",
        "open context panel",
        "close context panel",
        "collapse context panel",
        "expand context panel",
        "move context panel",
        "side rail",
        "quick icons",
        "odoo quick capture",
        "try again",
        "could not read",
        "new contact",
        "new lead",
        "new applicant",
        "new task",
        "new quotation",
        "create new",
    )

    // Record counts ("80 leads") and refs ("lead 123"); both look like names but aren't.
    private val leadCountPattern = Regex("""(?i)^\d+\s+(?:leads?|applicants?|tasks?|quotations?|tickets?|contacts?|records?)$""")
    /**
     * The # is optional, so both "Lead #42" and "task 7" match.
     */
    private val recordRefPattern =
        Regex("""(?i)^(?:lead|applicant|task|ticket|quote|contact|record)\s+#?\d+$""")

    /** True for a UI or record label; false for blank input. */
    fun isUiLabel(line: String): Boolean {
        // Lowercased and with curly apostrophes made straight, so "Open the Contact’s Profile"
        // still matches the lowercase phrase list.
        val v = line.trim().lowercase().replace('’', '\'')
        // Blank input is not a label; isPlausibleContact rejects blank on its own.
        if (v.isEmpty()) return false
        // Phrases match anywhere in the line, but both patterns must match the whole line, so "80
        // leads" is a label and "Lead Smith" is not.
        return uiPhrases.any { v.contains(it) } || leadCountPattern.matches(v) || recordRefPattern.matches(v)
    }

    /** True for 1 to 50 characters, at most six words, no trailing period, and no UI label. */
    fun isPlausibleContact(s: String): Boolean {
        val v = s.trim()
        // Over 50 characters, or ending in a period, reads as a sentence rather than a name.
        if (v.isEmpty() || v.length >= 51 || v.endsWith('.')) return false
        // Runs of whitespace count as one separator, so "Ana  Maria" is two words.
        if (Regex("""\s+""").split(v).size > 6) return false
        return !isUiLabel(v)
    }
}
