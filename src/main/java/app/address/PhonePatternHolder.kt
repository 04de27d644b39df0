package app.address

/** Patterns PhoneExtractor masks before it looks for phone numbers. */
internal object PhonePatternHolder {
    /**
     * Numbers in promotional calls to action ("SMS START to 56767", "give a missed call on
     * 1800 123 4567"): they belong to the sender's campaign, not to a contact.
     */
    val PROMO_PHONE = Regex(
        "(?i)\\b(?:sms|text|send|missed\\s+call|toll[\\s-]?free)\\b(?![^\\n\\d]{0,30}?\\b(?:me|my)\\b)[^\\n\\d]{0,30}\\+?\\d[\\d\\s\\-]{3,16}\\d"
    )
}
