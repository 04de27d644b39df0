/*
 * Scores a note against four intents (call, meeting, email and follow-up) by whole-word keyword
 * hits, then picks one. flags gives one 0-or-1 hit per intent for a text. detect runs flags on the
 * focused text and on the whole text and adds the two, with the focused hit counting double. The
 * site-visit flag depends on the winning intent, while the quote and brochure flags read the
 * joined text directly.
 */
package app.rules

// Guesses which kind of activity a note describes from English, Hindi and Gujarati keywords.
object IntentDetector {
    /**
     * p wraps the whole alternation, so a multi-word entry such as call back must match as one
     * phrase.
     */
    private val CALL = p("call|calls|phone|ring|dial|callback|call back|talk|spoke|baat|bat|vaat|vat|\u092b\u094b\u0928|\u092b\u093c\u094b\u0928|\u0915\u0949\u0932|\u0915\u094b\u0932|\u092c\u093e\u0924|\u0aab\u0acb\u0aa8|\u0a95\u0acb\u0ab2|\u0ab5\u0abe\u0aa4|\u0ab5\u0abe\u0aa4\u0a9a\u0ac0\u0aa4")
    private val MEETING = p("meet|meeting|meets|visit|visits|demo|appointment|presentation|site|mulakat|mulaqat|milte|milna|milenge|malie|malishu|\u092e\u093f\u0932|\u092e\u0941\u0932\u093e\u0915\u093e\u0924|\u092e\u0940\u091f\u093f\u0902\u0917|\u092c\u0948\u0920\u0915|\u0935\u093f\u091c\u093c\u093f\u091f|\u0aae\u0ab3|\u0aae\u0ab3\u0ac0\u0a8f|\u0aae\u0ac1\u0ab2\u0abe\u0a95\u0abe\u0aa4|\u0aae\u0ac0\u0a9f\u0abf\u0a82\u0a97|\u0aae\u0abf\u0a9f\u0abf\u0a82\u0a97|\u0ab5\u0abf\u0a9d\u0abf\u0a9f")
    private val EMAIL = p("e-?mail|mail|gmail|\u0908\u092e\u0947\u0932|\u0a88\u0aae\u0ac7\u0ab2|\u0a87\u0aae\u0ac7\u0a87\u0ab2|\u0a88\u0aae\u0ac7\u0a88\u0ab2")
    private val QUOTE = p("quotation|quote|proposal|estimate|price list|pricelist|rate list|quotation bhej|\u0915\u094b\u091f\u0947\u0936\u0928|\u092d\u093e\u0935|\u0915\u0940\u092e\u0924|\u0a95\u0acb\u0a9f\u0ac7\u0ab6\u0aa8|\u0aad\u0abe\u0ab5|\u0a95\u0abf\u0a82\u0aae\u0aa4")
    private val BROCHURE = p("brochure|catalog|catalogue|portfolio|pdf|\u092c\u094d\u0930\u094b\u0936\u0930|\u0a95\u0ac7\u0a9f\u0ab2\u0acb\u0a97|\u0aac\u0acd\u0ab0\u0acb\u0ab6\u0ab0")
    private val SENDKW = p("send|share|forward|bhej|bhejna|bhejo|bhejunga|\u092e\u094b\u0915\u0932|\u092e\u094b\u0915\u094d\u0932\u094b|\u092d\u0947\u091c|\u092d\u0947\u091c\u0928\u093e|\u092d\u0947\u091c\u094b|\u0aae\u0acb\u0a95\u0ab2|\u0aae\u0acb\u0a95\u0ab2\u0acb|\u0aae\u0acb\u0a95\u0ab2\u0a9c\u0acb|\u092e\u094b\u0915\u0932\u094b")
    private val SITEVISIT = p("site visit|site-visit|visit|\u0938\u093e?\u0907\u091f \u0935\u093f\u091c\u093c\u093f\u091f|\u0ab8\u0abe\u0a87\u0a9f \u0ab5\u0abf\u0a9d\u0abf\u0a9f|\u0ab5\u0abf\u0a9d\u0abf\u0a9f")

    const val THRESHOLD = 90

    // Whole-word match: no letter, mark or digit may touch the keyword on either side.
    private fun p(words: String) =
        ("(?<![\\p{L}\\p{M}\\p{N}])(?:" + words + ")(?![\\p{L}\\p{M}\\p{N}])").toRegex(RegexOption.IGNORE_CASE)

    // The focused text counts double; on a tie the earlier intent in the list wins.
    fun detect(focused: String, all: String, callContext: Boolean): Guess {
        val f = flags(focused)
        val a = flags(all)
        // Each score runs from 0 to 3: a call word in both texts gives 2 + 1 = 3, and one only in
        // all gives 1.
        val score = IntArray(4) { f[it] * 2 + a[it] }
        val order = listOf(IntentType.CALL, IntentType.MEETING, IntentType.EMAIL, IntentType.FOLLOW_UP)
        var idx = 0
        // Multiplying by 10 lets one point of score outweigh the index penalty, which is at most
        // 3. The strict > keeps the earlier index on equal scores: scores [1,0,0,1] compare 10
        // against 7, so CALL stays.
        for (i in 1..3) if (score[i] * (10) - i > score[idx] * (10) - idx) idx = i
        // A top score of zero means no keyword in either text, so callContext decides between CALL
        // and FOLLOW_UP.
        var type = if (score[idx] == 0) {
            if (callContext) IntentType.CALL else IntentType.FOLLOW_UP
        } else order[idx]
        // explicit is false exactly when the fallback above was used. siteVisit also needs MEETING
        // to have won.
        val combined = focused + " " + all
        return Guess(
            intent = type,
            siteVisit = SITEVISIT.containsMatchIn(combined) && type == IntentType.MEETING,
            quote = QUOTE.containsMatchIn(combined),
            brochure = BROCHURE.containsMatchIn(combined),
            explicit = score[idx] > 0,
        )
    }

    /**
     * The fourth slot feeds FOLLOW_UP and is set by any quote, brochure or send keyword.
     */
    private fun flags(s: String) = intArrayOf(
        if (CALL.containsMatchIn(s)) 1 else 0,
        if (MEETING.containsMatchIn(s)) 1 else 0,
        if (EMAIL.containsMatchIn(s)) 1 else 0,
        if (QUOTE.containsMatchIn(s) || BROCHURE.containsMatchIn(s) || SENDKW.containsMatchIn(s)) 1 else 0,
    )
}
