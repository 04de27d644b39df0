/*
 * Finds dates and clock times in free text written in English, Hindi and Gujarati, in native
 * script or romanized, and turns them into concrete dates and times relative to a given moment.
 * parseAll normalizes the text and then runs a fixed sequence of regex families: absolute dates,
 * relative offsets, day words, weekdays, clock times and finally parts of the day. Every rule
 * claims its character span in one shared RangeList, so text taken by an earlier rule is skipped
 * by later ones, and the order of the blocks is the priority order. Date mentions, time candidates
 * and part-of-day spans are collected in separate lists. buildResults then pairs each time with
 * the nearest date, applies part-of-day context and confidence adjustments, and emits WhenHit
 * values sorted by confidence. parseOne picks the best hit from that list.
 */
package app.rules

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.regex.Pattern

/**
 * Properties and init blocks of the object run in textual order, so each alias map is filled by
 * its init block before the pattern string built from its keys is read. Moving numberWordPattern
 * or monthWordPattern above their init blocks would build those patterns from empty maps.
 */
object NaturalDateParser {

    /**
     * Maps each number alias to a value from 1 to 12. Only the first init block fills it, and only
     * parseNumberWord and numberWordPattern read it.
     */
    private val numberWords = HashMap<String, Int>()

    /**
     * Stores every name under the same value. If a name is repeated for another value, the later
     * call overwrites the earlier one.
     */
    private fun addNumberAliases(map: HashMap<String, Int>, value: Int, vararg names: String) {
        for (name in names) map[name] = value
    }

    /**
     * None of the unit alternations contains a capturing group, so embedding them in larger
     * patterns does not shift the group numbers that parseAll reads. addRelativeOffset also
     * matches a unit against each of these alone to decide its kind.
     */
    private val minuteWords = "minutes?|mins?|minit|minat|मिनट|મિનિટ"
    private val hourWords = "hours?|hrs?|ghante|ghanta|ghantey|ghanto|घंटे|घंटा|घण्टे|કલાક|ઘંટા"
    private val dayWords = "days?|din|dino|diwas|divas|दिन|दिनों|दिवस|દિવસ|દિવસો|દિન"
    private val weekWords = "weeks?|wks?|hafte|hafta|haftey|hapte|हफ्ते|हफ्ता|हफ\u093C्ते|सप्ताह|અઠવાડિયા|અઠવાડિયું|અઠવાડિયે|અઠવાડીયા|athvadiya|athvadiye"
    /**
     * addRelativeOffset classifies any unit that is not a minute, hour, day or week word as
     * months, so the month words appear only here.
     */
    private val durationWords = "$minuteWords|$hourWords|$dayWords|$weekWords|months?|mahine|mahina|mahinon|mahino|महीने|महीना|मास|મહિના|મહિનો|મહિને"

    init {
        addNumberAliases(numberWords, 1, "one", "ek", "एक", "એક")
        addNumberAliases(numberWords, 2, "two", "do", "दो", "બે", "be")
        addNumberAliases(numberWords, 3, "three", "teen", "तीन", "ત્રણ", "tran")
        addNumberAliases(numberWords, 4, "four", "char", "chaar", "चार", "ચાર")
        addNumberAliases(numberWords, 5, "five", "paanch", "panch", "paach", "पांच", "पाँच", "પાંચ")
        addNumberAliases(numberWords, 6, "six", "chhe", "chah", "chhah", "छह", "छः", "छे", "છ")
        addNumberAliases(numberWords, 7, "seven", "saat", "सात", "સાત")
        addNumberAliases(numberWords, 8, "eight", "aath", "आठ", "આઠ")
        addNumberAliases(numberWords, 9, "nine", "nau", "nav", "नौ", "નવ")
        addNumberAliases(numberWords, 10, "ten", "das", "दस", "દસ")
        addNumberAliases(numberWords, 11, "eleven", "gyarah", "ग्यारह", "અગિયાર", "agiyar")
        addNumberAliases(numberWords, 12, "twelve", "barah", "बारह", "બાર", "baar")
    }

    /**
     * A single capturing group that accepts one or two digits or any number alias. Aliases are
     * regex-escaped and sorted longest first, so a longer alias is tried before a shorter one that
     * begins the same way. In every pattern that embeds this group, the number lands in the group
     * that parseAll reads as the count or the hour.
     */
    private val numberWordPattern = "(\\d{1,2}|${numberWords.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }})"

    /**
     * Digits are parsed first, so "07" gives 7. Otherwise the exact matched text is looked up, and
     * normalizeText has already lowercased it. Any other text gives null.
     */
    private fun parseNumberWord(s: String): Int? = s.toIntOrNull() ?: numberWords[s]

    /**
     * Maps each month alias to its month number, 1 to 12. The second init block fills it, and it
     * is read both to build monthWordPattern and to turn a matched month word back into a number.
     */
    private val monthNames = HashMap<String, Int>()

    /**
     * Works the same way as addNumberAliases: every alias gets the same value, and a later
     * duplicate overwrites an earlier one.
     */
    private fun addMonthAliases(map: HashMap<String, Int>, value: Int, vararg names: String) {
        for (name in names) map[name] = value
    }

    init {
        addMonthAliases(monthNames, 1, "january", "jan", "जनवरी", "જાન્યુઆરી")
        addMonthAliases(monthNames, 2, "february", "feb", "फरवरी", "फ\u093Cरवरी", "ફેબ્રુઆરી")
        addMonthAliases(monthNames, 3, "march", "mar", "मार्च", "માર્ચ")
        addMonthAliases(monthNames, 4, "april", "apr", "अप्रैल", "एप्रिल", "એપ્રિલ")
        addMonthAliases(monthNames, 5, "may", "मई", "મે")
        addMonthAliases(monthNames, 6, "june", "jun", "जून", "જૂન")
        addMonthAliases(monthNames, 7, "july", "jul", "जुलाई", "જુલાઈ")
        addMonthAliases(monthNames, 8, "august", "aug", "अगस्त", "ઓગસ્ટ")
        addMonthAliases(monthNames, 9, "september", "sept", "sep", "सितंबर", "सितम्बर", "સપ્ટેમ્બર")
        addMonthAliases(monthNames, 10, "october", "oct", "अक्टूबर", "ऑक्टोबर", "ઓક્ટોબર")
        addMonthAliases(monthNames, 11, "november", "nov", "नवंबर", "नवम्बर", "નવેમ્બર")
        addMonthAliases(monthNames, 12, "december", "dec", "दिसंबर", "दिसम्बर", "ડિસેમ્બર")
    }

    /**
     * An alternation of all month aliases, longest first, so "september" is preferred over "sept"
     * and "sep". Unlike numberWordPattern it has no group of its own, and the patterns that use it
     * wrap it in one.
     */
    private val monthWordPattern = monthNames.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }

    /**
     * One rule per weekday, each with a full-word pattern and an abbreviation pattern. parseAll
     * walks them in list order. Full words need no context, while abbreviations must sit next to a
     * prefix or a day number.
     */
    private val weekdayRules = listOf(
        weekdayRule(DayOfWeek.MONDAY, "monday|somvar|somwar|somvaar", "સોમવાર|सोमवार", "mon"),
        weekdayRule(DayOfWeek.TUESDAY, "tuesday|mangalvar|mangalwar|mangalvaar", "મંગળવાર|मंगलवार", "tues?"),
        weekdayRule(DayOfWeek.WEDNESDAY, "wednesday|budhvar|budhwar|budhvaar", "બુધવાર|बुधवार", "wed"),
        weekdayRule(DayOfWeek.THURSDAY, "thursday|guruvar|guruwar|guruvaar|brihaspativar|veervar", "ગુરુવાર|ગુરૂવાર|गुरुवार|गुरूवार|बृहस्पतिवार|वीरवार", "thu(?:rs?)?"),
        weekdayRule(DayOfWeek.FRIDAY, "friday|shukravar|shukrawar|shukravaar", "શુક્રવાર|शुक्रवार", "fri"),
        weekdayRule(DayOfWeek.SATURDAY, "saturday|shanivar|shaniwar|shanivaar", "શનિવાર|शनिवार", "sat"),
        weekdayRule(DayOfWeek.SUNDAY, "sunday|ravivar|raviwar|itwar|itvaar|ravivaar", "રવિવાર|रविवार|इतवार", "sun"),
    )

    /**
     * The prefix regexes end with \s+$, so they match only when the word ends right before the
     * weekday, within the 16 characters that parseAll looks back over. The length of the match is
     * subtracted from the weekday's start, so the reported span includes the prefix.
     */
    private val nextPrefix = Regex(
        """(?:next|coming|upcoming|following|agle|agla|agli|aane wale|aane wala|अगले|अगला|आने वाले|आने वाला|આવતા|આવતી|આવતો|આગામી)\s+$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Checked only when no "next"-type prefix was found. It makes a weekday that names today
     * resolve to today instead of a week later.
     */
    private val thisPrefix = Regex("(?:this|is|iss|इस|આ)\\s+$", RegexOption.IGNORE_CASE)
    /**
     * A weekday preceded by one of these words is reserved and dropped, because weekday rules only
     * ever produce dates after today or today itself.
     */
    private val lastPrefix = Regex(
        """(?:last|previous|pichle|pichhle|pichla|पिछले|पिछला|ગયા|ગઈ|પાછલા)\s+$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Used only to gate weekday abbreviations, checked against the 12 characters before them.
     * Words such as "every" or "till" admit the abbreviation but never change which date is
     * produced.
     */
    private val nearPrefix = Regex(
        """(?:on|by|next|this|coming|till|until|every|before|from|upcoming)\s+$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * getDirection only tests whether this pattern occurs anywhere in the sentence. One match
     * marks the sentence as future, unless pastTense also matches, in which case the sentence
     * counts as neutral.
     */
    private val futureIntent = Regex(
        wordPattern(
            "will|shall|going to|gonna|please|pls|plz|remind|reminder|schedule|book|arrange|" +
                "let'?s|lets|karna|karunga|karungi|karenge|karni|karta hu|karta hoon|" +
                "bhejna|bhejunga|bhejungi|bhej do|bhejo|aaunga|aaungi|aaenge|aayenge|aana|aao|" +
                "milte|milenge|milna|batana|bataunga|dena|denge|doonga|" +
                "hoga|hogi|honge|ho jayega|chahiye|call karo|phone karo|" +
                "karjo|karish|karshu|aavish|aaviye|aavjo|moklish|moklo|malishu|malie|thashe|" +
                "mil sakte|baat karenge|baat karte|call me|call back|callback|follow up|followup|" +
                "meet|visit|send|call|ping|msg|message me|" +
                "dekhte|dekhenge|karte hai|karte hain",
            "થશે|કરીશ|કરશું|કરજો|આવીશ|આવજો|મળીશું|મોકલીશ|મોકલજો|મળીએ|મળશું|કરો|કરવા|મોકલો|આવો|કરશો|" +
                "વાત કરીશું|ફોન કરજો|કોલ કરજો|" +
                "करना|करूँगा|करूंगा|करेंगे|आऊंगा|आऊँगा|आएंगे|मिलेंगे|भेजना|भेजूंगा|भेजें|होगा|होगी|" +
                "दीजिए|कीजिए|कीजिये|करें|करिए|करिये|कृपया|भेजिए|भेजिये|आइए|आइये|मिलिए|" +
                "बात करेंगे|फोन करना|कॉल करना",
        ),
        RegexOption.IGNORE_CASE,
    )

    /**
     * The past-tense counterpart of futureIntent, read only by getDirection. A sentence containing
     * "yesterday" or "ago" counts as past even without a verb.
     */
    private val pastTense = Regex(
        wordPattern(
            "was|were|had|did|came|went|called|met|sent|received|" +
                "yesterday|ago|last|" +
                "tha|thi|hua|hui|hue|gaya|gayi|gaye|kiya|ki thi|kari hati|" +
                "bheja|bheji|aaya|aayi|aaye|mila|hati|hato|hata|hatu|thayu|gayo|gayu|aavyo|aavyu|" +
                "beeta|beete|guzra|gujra|gaya tha",
            "મોકલ્યું|કર્યું|હતું|હતો|હતી|થયું|ગયો|ગયું|ગઈ|આવ્યો|આવ્યા|મળ્યા|કર્યો|था|थी|थे|हुआ|हुई|गया|गई|गयी|किया|भेजा|बीता|बीते",
        ),
        RegexOption.IGNORE_CASE,
    )

    /**
     * Each alternative carries its own letter, mark and number boundaries. As a result "aaj kal"
     * matches only as whole words, with any run of whitespace between them or written solid.
     * parseAll overwrites these matches with spaces before any other rule runs.
     */
    private val todayKalPattern: Regex = Regex(
        "(?<![\\p{L}\\p{M}\\p{N}])(?:aaj\\s*kal|aajkal)(?![\\p{L}\\p{M}\\p{N}])|" +
            "(?<![\\p{L}\\p{M}\\p{N}])(?:आज\\s*कल|आजकल)(?![\\p{L}\\p{M}\\p{N}])|" +
            "(?<![\\p{L}\\p{M}\\p{N}])(?:આજકાલ|આજ કાલ)(?![\\p{L}\\p{M}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Sentence boundaries used by getDirection and isPlainGap are !, ?, newline, the danda, or a
     * period followed by whitespace or the end of the text. The periods inside "5.30" or
     * "10.05.2025" therefore do not split a sentence.
     */
    private val sentenceBreak = Regex("""[!?\n।]|\.(?=\s|$)""")

    /**
     * Matches year-month-day with no digit on either side. Impossible dates such as 2025-02-30
     * make LocalDate.of throw, and parseAll skips them.
     */
    private val isoDate = Regex("""(?<!\d)(\d{4})-(\d{2})-(\d{2})(?!\d)""")
    /**
     * The \2 backreference requires the same separator both times, so "12/05-2025" is not matched.
     * The lookbehind stops a match from starting inside a longer run of digits and separators.
     */
    private val numericDate = Regex("""(?<![\d/.\-])(\d{1,2})([/.\-])(\d{1,2})\2(\d{4}|\d{2})(?!\d)""")
    /**
     * Matches a day/month pair without a year. The lookahead rejects a following unit, am/pm,
     * letter or digit, so "2/3 kg", "3/4 bhk" and "5/6pm" are not dates. The lookbehind also
     * rejects a preceding colon or separator.
     */
    private val slashDate = Regex("""(?<![\d/.\-:])(\d{1,2})/(\d{1,2})(?![\d/:]|\s*(?:kg|ltr|l\b|mm|cm|inch|bhk|%|am|pm|[\p{L}\p{M}\p{N}]))""")

    /**
     * Matches forms such as "5th march", "5 of march, 2026" and "5 मार्च". Up to two extra letters
     * after the month word allow inflected forms. Group 1 is the day, group 2 the month word and
     * group 3 the optional year.
     */
    private val ordinalDayOfMonth: Regex = Regex(
        """(?<!\d)(\d{1,2})(?:st|nd|rd|th)?\s*(?:of\s+)?($monthWordPattern)[\p{L}\p{M}]{0,2}(?![\p{L}\p{M}\p{N}])\.?(?:,?\s*(\d{4}))?""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches forms such as "march 5" and "march 5th, 2026". The lookahead forbids a letter, digit
     * or colon right after the day, so "march 5:30" is not read as the 5th. Group 1 is the month,
     * group 2 the day and group 3 the year.
     */
    private val monthDay: Regex = Regex(
        """(?<![\p{L}\p{M}\p{N}])($monthWordPattern)\.?\s+(\d{1,2})(?:st|nd|rd|th)?(?![\p{L}\p{M}\p{N}:\d])(?:,?\s*(\d{4}))?""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Needs both a preposition and an ordinal suffix: "by the 15th" matches, but "by 15" does not.
     */
    private val onOrdinalDay = Regex(
        """(?<![\p{L}\p{M}\p{N}])(?:on|by|till|until|before|from)\s+(?:the\s+)?(\d{1,2})(?:st|nd|rd|th)(?![\p{L}\p{M}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A one- or two-digit number followed by a "tarikh" word. Up to two trailing letters allow
     * inflections.
     */
    private val tarikhDay = Regex(
        """(?<!\d)(\d{1,2})\s*(?:tarikh|tareekh|taarikh|तारीख|तारीख\u093C|तारिख|તારીખ)[\p{L}\p{M}]{0,2}(?![\p{L}\p{M}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Combines the explicit English phrases with the bare parso forms. The native side is empty,
     * so wordPattern emits only the English alternative, which also contains the native-script
     * words. parseAll tells the two kinds apart by testing with parsoPattern and looking for the
     * word "after".
     */
    private val dayAfterTomorrow = Regex(
        wordPattern(
            "day after tomorrow|day after tmrw|day after tommorow|overmorrow|parso|parson|parsu|parso ko|" +
                "परसों|परसो|पर्सो|પરમ દિવસે|પરમ દિવસ|પરમદિવસે|પરમદિવસ|પરમ દિને",
            "",
        ),
        RegexOption.IGNORE_CASE,
    )

    /**
     * Used only to test whether a dayAfterTomorrow match is a bare parso form, whose meaning
     * depends on tense.
     */
    private val parsoPattern = Regex(
        wordPattern("parso|parson|parsu", "परसों|परसो|પરમ દિવસ|પરમદિવસ|પરમ દિને"),
        RegexOption.IGNORE_CASE,
    )

    /**
     * Contains multi-word phrases that include "kal". Because this pattern runs before kalPattern,
     * "aavti kal" is claimed whole and its "kal" is never re-read on its own.
     */
    private val tomorrowPattern = Regex(
        wordPattern(
            "tomorrow|tomorow|tommorow|tmrw|tmr|2moro|2morrow|" +
                "aavti kal|aavtikal|aane wala kal|next day|agle din|agla din",
            "આવતીકાલ|આવતી કાલ|આવતા દિવસે|आने वाला कल|आने वाले कल|अगले दिन",
        ),
        RegexOption.IGNORE_CASE,
    )

    private val kalPattern = Regex(wordPattern("kal", "कल|કાલ"), RegexOption.IGNORE_CASE)

    /**
     * The end-of-day forms live in the same pattern as "today". parseAll tells them apart by
     * substring and gives them a fixed evening time.
     */
    private val todayPattern: Regex = Regex(
        wordPattern("today|todays|tdy|aaj|eod|end of day|end of the day|cob|close of business", "आज|આજ"),
        RegexOption.IGNORE_CASE,
    )

    private val tonightPattern = Regex(
        wordPattern("tonight|tonite|aaj raat|aaj rat", "आज रात|આજે રાત્રે|આજ રાત્રે|આજે રાતે|આજ રાતે"),
        RegexOption.IGNORE_CASE,
    )

    private val nextWeekPattern = Regex(
        wordPattern(
            "next week|agle hafte|agle week|agle saptah|agla hafta|aavta athvadiye|aavta athvadiya",
            "अगले हफ्ते|अगले हफ\u093C्ते|अगले सप्ताह|अगला हफ्ता|આવતા અઠવાડિયે|આવતા અઠવાડિયામાં|આવતું અઠવાડિયું",
        ),
        RegexOption.IGNORE_CASE,
    )

    private val nextMonthPattern = Regex(
        wordPattern(
            "next month|agle mahine|agle month|aavta mahine|aagla mahina|agla mahina",
            "अगले महीने|अगला महीना|આવતા મહિને|આવતા મહિનામાં|આવતો મહિનો",
        ),
        RegexOption.IGNORE_CASE,
    )

    private val monthEndPattern = Regex(
        wordPattern(
            "end of (?:the )?month|month end|month-end|mahine ke ant|mahine ke end",
            "महीने के अंत|મહિનાના અંતે|મહિનાના અંત",
        ),
        RegexOption.IGNORE_CASE,
    )

    private val weekendPattern = Regex(
        wordPattern("this weekend|weekend|is weekend", "इस वीकेंड|વીકેન્ડ"),
        RegexOption.IGNORE_CASE,
    )

    /**
     * Gives the number of characters between two half-open ranges, or 0 if they overlap. Example:
     * (0,8) and (9,13) give 1, and (5,10) and (7,12) give 0.
     */
    private fun gapBetween(a1: Int, a2: Int, b1: Int, b2: Int): Int = when {
        b1 >= a2 -> b1 - a2
        a1 >= b2 -> a1 - b2
        else -> 0
    }

    /**
     * Returns true only when the gap is non-negative, at most max characters, and crosses no
     * sentence break or semicolon. Pairing a date with a time or a part of the day requires this.
     */
    private fun isPlainGap(start: Int, end: Int, max: Int, text: String): Boolean {
        if (end < start || end - start > max) return false
        val between = text.substring(start, end)
        return !sentenceBreak.containsMatchIn(between) && !between.contains(';')
    }

    /**
     * Group 1 is the number, group 2 is "a" or "an" (meaning one), and group 3 is the unit.
     * Example: "in about 2 hours" gives count 2 and unit "hours", and "in an hour" gives count 1.
     */
    private val inDurationPattern = Regex(
        "(?<![\\p{L}\\p{M}\\p{N}])(?:in|after|within)\\s+(?:about\\s+|around\\s+)?" +
            "(?:$numberWordPattern|(a|an))\\s*($durationWords)(?![\\p{L}\\p{M}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Three alternatives with their own groups: 1 and 2 for a postposition such as "baad" or
     * "later", 4 and 5 for "ke baad"-type phrases, and 6 and 7 for Gujarati units with "પછી" or
     * "માં". Group 3 holds the postposition of the first alternative and is not read.
     */
    private val durationAfterPattern = Regex(
        "(?<![\\p{L}\\p{M}\\p{N}])$numberWordPattern\\s*($durationWords)\\s+" +
            "(baad|bad|mein|me|main|ma|pachi|pachhi|pachchi|पछी|बाद|में|માં|પછી|later|from now|hence)(?![\\p{L}\\p{M}\\p{N}])|" +
            "(?<![\\p{L}\\p{M}\\p{N}])$numberWordPattern\\s*($durationWords)\\s+" +
            "(?:ke baad|ke bad|ke andar|ke bheetar)(?![\\p{L}\\p{M}\\p{N}])|" +
            "(?<![\\p{L}\\p{M}\\p{N}])$numberWordPattern\\s*(દિવસ|દિવસમાં|અઠવાડિયા|મહિના|કલાક)\\s*(?:પછી|માં)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Accepts an optional "in" or "after" before the phrase and an optional postposition after it,
     * so the whole phrase is claimed as one span.
     */
    private val halfHourPattern = Regex(
        "(?<![\\p{L}\\p{M}\\p{N}])(?:(?:in|after)\\s+)?(?:half an hour|half hour|half-hour|aadha ghanta|aadha ghante|adha ghanta|आधे घंटे|आधा घंटा|અડધા કલાક|અડધો કલાક)" +
            "(?:\\s*(?:mein|me|baad|later|ma|पछी|में|बाद))?(?![\\p{L}\\p{M}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches "3 days ago" and its Hindi and Gujarati forms, including "se". parseAll only
     * reserves these spans.
     */
    private val durationAgoPattern = Regex(
        "(?<![\\p{L}\\p{M}\\p{N}])$numberWordPattern\\s*($durationWords)\\s+" +
            "(?:ago|pehle|pahle|se|पहले|से|પહેલા|પહેલાં)(?![\\p{L}\\p{M}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches H:MM or HH:MM with optional seconds and an optional am/pm. The lookbehind rejects a
     * preceding digit, colon, period, comma or slash, so the tail of a longer number is not read
     * as a time.
     */
    private val colonTimePattern = Regex(
        """(?<![\d:.,/])(\d{1,2}):(\d{2})(?::\d{2})?\s*(a\.?m\.?|p\.?m\.?)?(?![\d:])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The period form requires am/pm, so a decimal such as "2.50" is not read as a time.
     */
    private val dotTimeMeridiemPattern = Regex(
        """(?<![\d:.,/])(\d{1,2})\.(\d{2})\s*(a\.?m\.?|p\.?m\.?)(?![\d:\p{L}\p{M}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The period form is also accepted before "baje" or "hrs"-type words, without am/pm.
     */
    private val dotTimeBajePattern = Regex(
        """(?<![\d:.,/])(\d{1,2})\.(\d{2})\s*(?:baje|bje|बजे|વાગ્યે|વાગે|hrs|hours)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The lookbehind includes '-', so the "6pm" in "5-6pm" is not matched on its own.
     */
    private val hourMeridiemPattern = Regex(
        """(?<![\d:.,/\-])(\d{1,2})\s*(a\.?m\.?|p\.?m\.?)(?![\p{L}\p{M}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Group 1 is the hour, as digits or a number word, and group 2 holds the optional minutes
     * after a colon.
     */
    private val bajeTimePattern = Regex(
        "(?<![\\d:.,/\\-])$numberWordPattern(?::(\\d{2}))?\\s*" +
            "(?:baje|bajey|bje|bajkar|बजे|बजकर|વાગ્યે|વાગે|વાગ્યા|વાગ્યાથી|o'?clock|oclock)(?![\\p{L}\\p{M}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Group 1 is the fraction word, group 2 the hour and group 3 an optional marker. Only "pm" and
     * "am" in group 3 change the meridiem.
     */
    private val savaPattern = Regex(
        "(?<![\\p{L}\\p{M}\\p{N}])(sava|saade|saadhe|sade|paune|pone|" +
            "सवा|साढ\u093Cे|साढे|साड\u093Cे|पौने|સવા|સાડા|પોણા)\\s*$numberWordPattern(?![\\p{L}\\p{M}\\p{N}\\d])" +
            """(?:\s*(baje|बजे|વાગ્યે|વાગે|pm|am))?""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The second "@" alternative has no boundary check, so "meet@5" still matches. The lookahead
     * rejects numbers followed by units, money or counts, such as "at 5 people" or "at 2 lakh".
     */
    private val atTimePattern = Regex(
        """(?:(?<![\p{L}\p{M}\p{N}])(?:at|around|@)|@)\s*(\d{1,2})(?::(\d{2}))?""" +
            """(?![\d:.%]|\s*(?:$durationWords|rs|inr|lakh|k\b|%|people|pcs|nos|units?|pieces|items))""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Four digits of a valid 24-hour time followed by an hours word. Example: "0930 hrs" gives
     * 09:30, while "2460 hrs" does not match.
     */
    private val militaryTimePattern = Regex(
        """(?<!\d)([01]\d|2[0-3])([0-5]\d)\s*(?:hrs|hours|hr)(?![\p{L}\p{M}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Noon and midnight become fixed time candidates. The four part-of-day patterns below become
     * spans that give context to an hour rather than a time of their own.
     */
    private val noonPattern = Regex(wordPattern("noon|midday|12 noon", "બપોરે 12"), RegexOption.IGNORE_CASE)
    private val midnightPattern = Regex(wordPattern("midnight", ""), RegexOption.IGNORE_CASE)
    private val morningPattern = Regex(
        wordPattern("morning|subah|subha|savere|sawere|sabere", "सुबह|सवेरे|સવારે|સવાર|સવારના|સવારમાં"),
        RegexOption.IGNORE_CASE,
    )
    private val afternoonPattern = Regex(
        wordPattern("afternoon|dopahar|dophar|dupahar|bapore|bapor|aftrnoon", "दोपहर|દોપહર|બપોરે|બપોર|બપોરના"),
        RegexOption.IGNORE_CASE,
    )
    private val eveningPattern = Regex(
        wordPattern("evening|eve|shaam|sham|saanj|sanj|saanje|sanje|shaam ko", "शाम|સાંજે|સાંજ|સાંજના"),
        RegexOption.IGNORE_CASE,
    )
    private val nightPattern = Regex(
        wordPattern("night|raat|rat|raatri|raatre|ratre", "रात|रात्रि|રાત્રે|રાત્રિ|રાત|રાતે"),
        RegexOption.IGNORE_CASE,
    )

    // Converts a spoken hour to 24-hour time; the flag tells whether am/pm had to be guessed.
    private fun resolveTime(hour: Int, minute: Int, meridiemRole: Int, meridiemExplicit: Boolean, context: Recurrence?): Pair<LocalTime, Boolean>? = when {
            // The explicit flag is set when the text was written in 24-hour form. Without am/pm
            // the hour is then taken as written: "14:30" gives 14:30, and "07:30" stays 07:30
            // because of the leading zero.
            meridiemExplicit && meridiemRole == 0 -> LocalTime.of(hour, minute) to false
            // With am/pm, only hours 1 to 12 are valid, plus 0 with am.
            meridiemRole != 0 && (hour in 1..12 || (hour == 0 && meridiemRole == 1)) -> {
                val hh = when (meridiemRole) {
                    // 12 am and 0 am give 00. With pm, 12 stays 12 and any other hour gains 12, so
                    // "5 pm" gives 17.
                    1 -> if (hour == 0 || hour == 12) 0 else hour
                    else -> if (hour == 12) 12 else hour + 12
                }
                LocalTime.of(hh, minute) to false
            }
            // am/pm with an hour outside those ranges gives no time. Example: "15:00 pm" resolves
            // to null, and the date is kept without a time.
            meridiemRole != 0 -> null
            // There is no am/pm and the text was not in 24-hour form, so a part-of-day context
            // decides. Examples: morning "12" gives 00:00, afternoon "3" gives 15:00, evening "7"
            // gives 19:00, and night "10" gives 22:00 while night "2" stays 02:00.
            hour in 1..12 -> {
                val hh = when (context) {
                    Recurrence.MORNING -> if (hour == 12) 0 else hour
                    Recurrence.AFTERNOON -> if (hour in 1..6) hour + 12 else hour
                    Recurrence.EVENING -> if (hour == 12) 12 else hour + 12
                    Recurrence.NIGHT -> when {
                        hour == 12 -> 0
                        hour in 1..5 -> hour
                        else -> hour + 12
                    }
                    // Without context, 1 to 7 are read as pm, 8 to 11 as am, and 12 as noon.
                    // Example: "5 baje" gives 17:00.
                    null -> when {
                        hour in 1..7 -> hour + 12
                        hour in 8..11 -> hour
                        else -> 12
                    }
                }
                // The second value is true only when no context was available, meaning am or pm
                // was guessed.
                LocalTime.of(hh, minute) to (context == null)
            }
            // Hours 13 to 23, or a bare 0, have only one reading and are taken literally. Anything
            // above 23 gives null.
            hour in 0..23 -> LocalTime.of(hour, minute) to false
            else -> null
        }

    /**
     * A missing group arrives as an empty string and gives 0. A value starting with "a" gives 1
     * (am), and anything else gives 2 (pm).
     */
    private fun meridiemOf(word: String?): Int = when {
            word.isNullOrEmpty() -> 0
            word.lowercase().startsWith("a") -> 1
            else -> 2
        }

    /**
     * The abbreviation gets its own word boundaries and an optional trailing period, so "thu." and
     * "thurs" match but "thursday" is left to the full-word pattern.
     */
    private fun weekdayRule(day: DayOfWeek, english: String, native: String, abbrev: String) = WeekdayRule(
        day = day,
        word = compileIgnoreCase(wordPattern(english, native)),
        abbrev = compileIgnoreCase("(?<![\\p{L}\\p{M}\\p{N}])(?:$abbrev)\\.?(?![\\p{L}\\p{M}\\p{N}])"),
    )

    private fun compileIgnoreCase(pattern: String): Regex =
        Regex(pattern, RegexOption.IGNORE_CASE)

    /**
     * parseAll returns hits sorted by descending confidence, so this gives the highest-confidence
     * hit that is not in the past and scores at least 45, or null if there is none.
     * Part-of-day-only hits score 30 and are never returned.
     */
    fun parseOne(text: String, now: ZonedDateTime, source: DateSource): WhenHit? =
        parseAll(text, now, source).firstOrNull { !it.past && it.confidence >= 45 }

    fun parseAll(text: String, now: ZonedDateTime, source: DateSource): List<WhenHit> {
        // Blank input yields no hits before any normalization or pattern work.
        if (text.isBlank()) return emptyList()

        // Only the first 6000 characters are searched. buildResults cuts snippets from this
        // clipped string.
        val clipped = if (text.length > 6000) text.substring(0, 6000) else text
        // Normalization keeps every character at its index, so match offsets in t can be used
        // directly on clipped.
        var t = normalizeText(clipped)
        val today = now.toLocalDate()

        // "aaj kal" means "these days", so it must not be read as today or tomorrow.
        todayKalPattern.findAll(t).toList().forEach { m ->
            t = t.replaceRange(m.range, " ".repeat(m.value.length))
        }

        // The single span registry shared by every rule below. A rule records its mention only
        // when addIfFree accepts the span, which makes the order of the blocks the priority order.
        val used = RangeList()
        val dates = ArrayList<DateMention>()
        val times = ArrayList<TimeCandidate>()
        val timeSpans = ArrayList<Span>()

        // ISO dates run first and get confidence 90. The past flag marks dates before today.
        for (m in isoDate.findAll(t)) {
            val date = runCatching {
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            }.getOrNull()
                ?: continue
            // Spans are half-open, so the exclusive end is range.last + 1. This convention is used
            // everywhere in the method.
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                dates.add(DateMention(m.range.first, m.range.last + 1, date, 90, "date", past = date.isBefore(today)))
            }
        }

        for (m in numericDate.findAll(t)) {
            val a = m.groupValues[1].toInt()
            val b = m.groupValues[3].toInt()
            var c = m.groupValues[4].toInt()
            // A two-digit year is taken as 20xx, so "25" gives 2025.
            if (c < 100) c += 2000
            val separator = m.groupValues[2]
            // The default reading is day first. Example: "13/04/25" gives 13 April 2025,
            // "04/13/2025" with slashes gives 13 April, and "05/03/2025" gives 5 March.
            val (date, ambiguous) = when {
                a > 12 && b in 1..12 -> runCatching { LocalDate.of(c, b, a) }.getOrNull() to false
                b > 12 && a in 1..12 && separator == "/" -> runCatching { LocalDate.of(c, a, b) }.getOrNull() to false
                // When both numbers could be a month, the day-first reading is kept. The result is
                // marked ambiguous unless both numbers are equal, as in "05/05/2025".
                a in 1..12 && b in 1..12 -> runCatching { LocalDate.of(c, b, a) }.getOrNull() to (a != b)
                else -> null to false
            }
            if (date != null && used.addIfFree(m.range.first, m.range.last + 1)) {
                // Ambiguous numeric dates drop from 90 to 72 and carry the uncertain flag into the
                // final hit.
                dates.add(DateMention(m.range.first, m.range.last + 1, date, if (ambiguous) 72 else 90, "date", uncertain = ambiguous, past = date.isBefore(today)))
            }
        }

        for (m in ordinalDayOfMonth.findAll(t)) {
            val day = m.groupValues[1].toInt()
            // The month word is looked up lowercased, which matches the lowercase keys used to
            // build the pattern.
            val month = monthNames[m.groupValues[2].lowercase()] ?: continue
            if (day !in 1..31) continue
            val year = m.groupValues[3].toIntOrNull()
            // resolveMonthDay rejects impossible dates such as 31 April. A year-less date that has
            // passed recently is kept but flagged as past.
            val (date, past) = resolveMonthDay(day, month, year, today) ?: continue
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                dates.add(DateMention(m.range.first, m.range.last + 1, date, 88, "date", past = past))
            }
        }

        for (m in monthDay.findAll(t)) {
            val month = monthNames[m.groupValues[1].lowercase()] ?: continue
            val day = m.groupValues[2].toInt()
            if (day !in 1..31) continue
            val (date, past) = resolveMonthDay(day, month, m.groupValues[3].toIntOrNull(), today) ?: continue
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                dates.add(DateMention(m.range.first, m.range.last + 1, date, 86, "date", past = past))
            }
        }

        for (m in slashDate.findAll(t)) {
            val a = m.groupValues[1].toInt()
            val b = m.groupValues[2].toInt()
            val (day, month, ambiguous) = when {
                // A first number above 12 fixes the order. Example: "25/12" gives 25 December with
                // confidence 72. Pairs where both numbers fit either role get 55 and the uncertain
                // flag.
                a > 12 && b in 1..12 -> Triple(a, b, false)
                a !in 1..12 || b !in 1..12 || a == 1 || b == 2 -> continue
                else -> Triple(a, b, true)
            }
            val (date, past) = resolveMonthDay(day, month, null, today) ?: continue
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                dates.add(DateMention(m.range.first, m.range.last + 1, date, if (ambiguous) 55 else 72, "date", uncertain = ambiguous, past = past))
            }
        }

        // "by the 15th" maps to the next 15th on or after today, so these mentions never carry a
        // past flag.
        for (m in onOrdinalDay.findAll(t)) {
            val date = nextDateOfDay(m.groupValues[1].toInt(), today) ?: continue
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                dates.add(DateMention(m.range.first, m.range.last + 1, date, 62, "day of month"))
            }
        }
        // Uses the same resolution and confidence as onOrdinalDay.
        for (m in tarikhDay.findAll(t)) {
            val date = nextDateOfDay(m.groupValues[1].toInt(), today) ?: continue
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                dates.add(DateMention(m.range.first, m.range.last + 1, date, 62, "day of month"))
            }
        }

        // Spans like "3 days ago" are only reserved so that no later rule reads them as a future date.
        durationAgoPattern.findAll(t).forEach { m ->
            used.addIfFree(m.range.first, m.range.last + 1)
        }

        // A match whose number cannot be read, or whose count is out of range, is dropped inside
        // addRelativeOffset.
        inDurationPattern.findAll(t).forEach { m ->
            val g = m.groups
            val count = g[1]?.value?.let { parseNumberWord(it) } ?: if (g[2] != null) 1 else null
            val unit = g[3]?.value ?: return@forEach
            val n = count ?: return@forEach
            addRelativeOffset(used, now, dates, today, m.range.first, m.range.last + 1, n, unit)
        }

        // Runs before durationAfterPattern, so "aadha ghanta baad" is claimed here as half an
        // hour.
        halfHourPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // The date comes from the shifted moment. At 23:45, for example, the result is
                // 00:15 the next day. Seconds and nanos are cleared.
                val at = now.plusMinutes(30)
                dates.add(
                    DateMention(
                        m.range.first, m.range.last + 1, at.toLocalDate(), 84, "in N minutes",
                        time = at.toLocalTime().withSecond(0).withNano(0),
                        timeFromOffset = true,
                    ),
                )
            }
        }

        durationAfterPattern.findAll(t).forEach { m ->
            val g = m.groups
            // Count and unit come from whichever of the three alternatives matched.
            val count = g[1]?.value ?: g[4]?.value ?: g[6]?.value ?: return@forEach
            val unit = g[2]?.value ?: g[5]?.value ?: g[7]?.value ?: return@forEach
            val n = parseNumberWord(count) ?: return@forEach
            // In a past-tense sentence the match is skipped without reserving its span, so later
            // rules may still read numbers inside it.
            if (getDirection(m.range.first, t) < 0) return@forEach
            addRelativeOffset(used, now, dates, today, m.range.first, m.range.last + 1, n, unit)
        }

        // The span is reserved before the tense check, so a past "parso" is dropped and also
        // blocks later rules from reusing that text.
        dayAfterTomorrow.findAll(t).forEach { m ->
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // "parso" means both "day after tomorrow" and "day before yesterday"; the sentence's tense decides.
            if (parsoPattern.containsMatchIn(m.value) && !m.value.contains("after", ignoreCase = true)) {
                val direction = getDirection(m.range.first, t)
                if (direction >= 0) {
                    // A clearly future sentence gives 76. A neutral sentence gives 66 for typed
                    // text and 50 for other sources, and is flagged uncertain.
                    val confidence = if (direction > 0) 76 else if (source == DateSource.TYPED) 66 else 50
                    dates.add(
                        DateMention(
                            m.range.first, m.range.last + 1, today.plusDays(2), confidence, "parso",
                            uncertain = direction == 0,
                        ),
                    )
                }
            } else {
                // Explicit phrases such as "day after tomorrow" need no tense check and get 78.
                dates.add(DateMention(m.range.first, m.range.last + 1, today.plusDays(2), 78, "day after tomorrow"))
            }
        }

        nextWeekPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // One week from today, with low confidence (55) because no exact day was named.
                dates.add(DateMention(m.range.first, m.range.last + 1, today.plusWeeks(1), 55, "next week"))
            }
        }
        nextMonthPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // plusMonths clamps to the month's length, so 31 January gives 28 or 29 February.
                dates.add(DateMention(m.range.first, m.range.last + 1, today.plusMonths(1), 50, "next month"))
            }
        }
        monthEndPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // The last day of the current month. Example: from 12 March this gives 31 March.
                var end = today.with(TemporalAdjusters.lastDayOfMonth())
                if (end.isBefore(today)) end = today.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth())
                dates.add(DateMention(m.range.first, m.range.last + 1, end, 56, "month end"))
            }
        }

        weekendPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // On a Saturday this gives today. On any other day, including Sunday, it gives the
                // following Saturday.
                val date = if (today.dayOfWeek == DayOfWeek.SATURDAY) today else today.with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
                dates.add(DateMention(m.range.first, m.range.last + 1, date, 48, "weekend"))
            }
        }

        for (rule in weekdayRules) {
            val matches = ArrayList<MatchResult>()
            matches.addAll(rule.word.findAll(t))
            // Short forms like "sat" or "sun" only count after "on"/"next"/... or before a day number.
            rule.abbrev?.findAll(t)?.forEach { m ->
                val before = t.substring(maxOf(0, m.range.first - 12), m.range.first)
                if (!nearPrefix.containsMatchIn(before)) {
                    val after = t.substring(m.range.last + 1, minOf(t.length, m.range.last + 6))
                    if (!Pattern.compile("^\\.?,?\\s*\\d{1,2}(?!\\d)").matcher(after).find()) return@forEach
                }
                matches.add(m)
            }
            for (m in matches) {
                // start is mutable because a "next" or "this" prefix moves it back to cover the
                // prefix as well.
                var start = m.range.first
                val end = m.range.last + 1
                val before = t.substring(maxOf(0, start - 16), start)
                // "last monday" is reserved so that no other rule reads it, and no date is
                // produced.
                if (lastPrefix.containsMatchIn(before)) {
                    used.addIfFree(start, end)
                    continue
                }
                var next = false
                var thisWeek = false
                // Only one prefix is applied. A "this" prefix is looked for only when no "next"
                // prefix was found.
                val ahead = nextPrefix.find(before)
                if (ahead != null) { next = true; start -= ahead.value.length }
                val current = if (!next) thisPrefix.find(before) else null
                if (current != null) { thisWeek = true; start -= current.value.length }
                if (used.addIfFree(start, end)) {
                    // TemporalAdjusters.next always moves strictly after today, so "next monday"
                    // said on a Monday is seven days ahead. Only a "this" prefix keeps today.
                    val date = if (thisWeek && today.dayOfWeek == rule.day) today else today.with(TemporalAdjusters.next(rule.day))
                    val confidence = if (!next && !thisWeek) 75 else 80
                    // A bare weekday naming today gets today as an alternate. buildResults keeps
                    // that alternate only if a linked time is still ahead.
                    val alternate = if (!next && !thisWeek && today.dayOfWeek == rule.day) today else null
                    dates.add(DateMention(start, end, date, confidence, "weekday", alternate = alternate))
                }
            }
        }

        tonightPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // Tonight carries a default time of 20:00 and NIGHT as its part of day, so
                // "tonight 9" later resolves to 21:00.
                dates.add(DateMention(m.range.first, m.range.last + 1, today, 76, "tonight", LocalTime.of(20, 0), partOfDay = Recurrence.NIGHT))
            }
        }
        tomorrowPattern.findAll(t).forEach { m ->
            if (used.addIfFree(m.range.first, m.range.last + 1)) {
                // Phrases such as "tomorrow" and "aavti kal" always mean the next day, with
                // confidence 80 and no tense check.
                dates.add(DateMention(m.range.first, m.range.last + 1, today.plusDays(1), 80, "tomorrow"))
            }
        }
        // "kal" means both "tomorrow" and "yesterday"; the sentence's tense decides.
        kalPattern.findAll(t).forEach { m ->
            if (!used.isFree(m.range.first, m.range.last + 1)) return@forEach
            val direction = getDirection(m.range.first, t)
            // The span is reserved whatever the tense, so a past "kal" is not picked up again by
            // later rules.
            used.addIfFree(m.range.first, m.range.last + 1)
            if (direction < 0) return@forEach
            // Uses the same tense-based scoring as parso, except that a neutral sentence in typed
            // text gives 68.
            val confidence = if (direction > 0) 76 else if (source == DateSource.TYPED) 68 else 50
            dates.add(
                DateMention(
                    m.range.first, m.range.last + 1, today.plusDays(1), confidence, "kal",
                    uncertain = direction == 0,
                ),
            )
        }
        todayPattern.findAll(t).forEach { m ->
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // This substring test separates the end-of-day forms from plain "today". They get a
            // fixed 17:30, marked as an offset time so that buildResults does not replace it with
            // a nearby clock time.
            val endOfDay = m.value.contains("eod") || m.value.contains("end of") ||
                m.value.contains("cob") || m.value.contains("close of")
            dates.add(
                DateMention(
                    m.range.first, m.range.last + 1, today,
                    if (endOfDay) 66 else 74, "today",
                    LocalTime.of(17, 30).takeIf { endOfDay },
                    timeFromOffset = endOfDay,
                ),
            )
        }

        colonTimePattern.findAll(t).forEach { m ->
            val hour = m.groupValues[1].toInt(); val minute = m.groupValues[2].toInt()
            if (hour > 23 || minute > 59 || !used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            val role = meridiemOf(m.groupValues[3])
            // A time is treated as 24-hour when the hour is above 12, is 0, or has a leading zero.
            // Such times skip am/pm guessing in resolveTime.
            val twentyFourHour = hour > 12 || hour == 0 || (m.groupValues[1].length == 2 && m.groupValues[1].startsWith("0"))
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, role, twentyFourHour))
        }
        dotTimeMeridiemPattern.findAll(t).forEach { m ->
            val hour = m.groupValues[1].toInt(); val minute = m.groupValues[2].toInt()
            // An hour of 0 or above 12 cannot take am/pm, so such matches are dropped here before
            // their span is reserved.
            if (hour > 12 || minute > 59 || hour == 0) return@forEach
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, meridiemOf(m.groupValues[3]), false))
        }
        dotTimeBajePattern.findAll(t).forEach { m ->
            val hour = m.groupValues[1].toInt(); val minute = m.groupValues[2].toInt()
            if (hour > 23 || minute > 59 || !used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // Only hours above 12 count as 24-hour. "5.30 baje" is left for context or guessing.
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, 0, hour > 12))
        }
        militaryTimePattern.findAll(t).forEach { m ->
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            val hour = m.groupValues[1].toInt(); val minute = m.groupValues[2].toInt()
            // Military times are always treated as 24-hour.
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, 0, true))
        }
        hourMeridiemPattern.findAll(t).forEach { m ->
            val hour = m.groupValues[1].toInt()
            if (hour !in 1..12 || !used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // Whole hours with am/pm. The meridiem comes straight from the matched marker.
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, 0, meridiemOf(m.groupValues[2]), false))
        }
        // "sava 5" = 5:15, "saade 5" = 5:30, "paune 5" = 4:45.
        savaPattern.findAll(t).forEach { m ->
            var hour = parseNumberWord(m.groupValues[2]) ?: return@forEach
            if (hour !in 1..12) return@forEach
            val keyword = m.groupValues[1].lowercase()
            val minute = when (keyword) {
                "sava", "सवा", "સવા" -> 15
                "saade", "saadhe", "sade", "साढ\u093Cे", "साढे", "साड\u093Cे", "સાડા" -> 30
                else -> {
                    // "paune" means a quarter before the hour, so the hour drops by one and "paune
                    // 1" gives 12:45.
                    hour = if (hour == 1) 12 else hour - 1
                    45
                }
            }
            // "baje" or a missing marker gives meridiem 0, leaving the hour to context or to the
            // guess in resolveTime.
            val marker = m.groupValues[3].lowercase()
            // The span is reserved only after the hour and minutes are known to be valid. These
            // forms run before bajeTimePattern, so "saade 5 baje" is claimed here whole.
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            val meridiem = when (marker) { "pm" -> 2; "am" -> 1; else -> 0 }
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, meridiem, false))
        }
        bajeTimePattern.findAll(t).forEach { m ->
            val hour = parseNumberWord(m.groupValues[1]) ?: return@forEach
            val minute = m.groupValues[2].toIntOrNull() ?: 0
            // A zero hour is accepted only from the literal "0", so "00 baje" is skipped. The
            // number aliases never map to 0.
            if (hour > 23 || minute > 59 || (hour == 0 && m.groupValues[1] != "0")) return@forEach
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, 0, hour > 12))
        }
        atTimePattern.findAll(t).forEach { m ->
            val hour = m.groupValues[1].toInt()
            val minute = m.groupValues[2].toIntOrNull() ?: 0
            if (hour > 23 || minute > 59 || !used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // Hours above 12 count as 24-hour. Smaller hours are left to context or guessing.
            times.add(TimeCandidate(m.range.first, m.range.last + 1, hour, minute, 0, hour > 12))
        }
        noonPattern.findAll(t).forEach { m ->
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // Noon is 12 with pm, which resolveTime turns into 12:00.
            times.add(TimeCandidate(m.range.first, m.range.last + 1, 12, 0, 2, false))
        }
        midnightPattern.findAll(t).forEach { m ->
            if (!used.addIfFree(m.range.first, m.range.last + 1)) return@forEach
            // Midnight is 0 with the 24-hour flag, so it resolves to 00:00 without guessing.
            times.add(TimeCandidate(m.range.first, m.range.last + 1, 0, 0, 0, true))
        }
        // Part-of-day words only become Spans. They are never reserved, so the same spans can
        // later be attached to several hits.
        listOf(
            morningPattern to Recurrence.MORNING,
            afternoonPattern to Recurrence.AFTERNOON,
            eveningPattern to Recurrence.EVENING,
            nightPattern to Recurrence.NIGHT,
        ).forEach { (pattern, part) ->
            pattern.findAll(t).forEach { m ->
                if (!used.isFree(m.range.first, m.range.last + 1)) return@forEach
                // The short form "eve" is ignored when no date mention was found at all.
                if (m.value == "eve" && dates.isEmpty()) return@forEach
                timeSpans.add(Span(m.range.first, m.range.last + 1, part))
            }
        }

        // In typed text a bare number shortly after a date ("tomorrow 5") is taken as an hour.
        if (source == DateSource.TYPED) {
            val pattern = Regex("""(?<![\d:.,/\-])(\d{1,2})(?![\d:.%/\-]|\s*(?:$durationWords|rs|inr|lakh|k\b|%|people|pcs|nos|units?|pieces|items|$monthWordPattern))""")
            pattern.findAll(t).forEach { m ->
                val hour = m.groupValues[1].toInt()
                if (hour !in 1..12) return@forEach
                val start = m.range.first
                val end = m.range.last + 1
                if (!used.isFree(start, end)) return@forEach
                // A bare number is never taken as a time unless some date mention exists.
                if (dates.isEmpty()) return@forEach
                for (d in dates) {
                    val gap = start - d.end
                    // The number must start 0 to 22 characters after the end of the date.
                    if (gap !in 0..22) continue
                    val between = t.substring(d.end, start)
                        .trim()
                    // The text between the date and the number must be empty or a single connector
                    // word or mark.
                    val connector = between.isEmpty() || between == "at" || between == "@" ||
                        between == "," || between == "ko" || between == "on" || between == "pe"
                    // Without a connector, a part-of-day span must fill the gap. Example: in
                    // "tomorrow evening 5" the trimmed gap "evening" is 7 characters, within the
                    // span's length plus 3, so 5 is accepted.
                    if (!connector && timeSpans.none { s ->
                            s.start >= d.end && s.end <= start &&
                                t.substring(d.end, start).trim().length <= s.end - s.start + 3
                        }
                    ) continue
                    if (used.addIfFree(start, end)) {
                        times.add(TimeCandidate(start, end, hour, 0, 0, false))
                    }
                    // Only the first date in insertion order that passes the checks is tried.
                    // After that the loop stops, whether or not the span was free.
                    break
                }
            }
        }

        // Snippets are cut from the clipped original text and matched on the normalized copy. The
        // sort is stable, so ties keep the build order: dated hits, then time-only hits, then
        // part-of-day hits.
        return buildResults(clipped, t, now, dates, times, timeSpans)
            .sortedWith(compareByDescending<WhenHit> { it.confidence })
    }

    private fun nextDateOfDay(day: Int, today: LocalDate): LocalDate? {
        // Tries this month and the next two, skipping months that are too short. Example: today 31
        // January with day 30 skips January (already past) and February (too short), and returns
        // 30 March.
        if (day !in 1..31) return null
        for (offset in 0..2) {
            val month = today.withDayOfMonth(1).plusMonths(offset.toLong())
            if (day <= month.lengthOfMonth()) {
                val candidate = month.withDayOfMonth(day)
                if (!candidate.isBefore(today)) return candidate
            }
        }
        return null
    }

    private fun addRelativeOffset(
        used: RangeList, now: ZonedDateTime, dates: MutableList<DateMention>,
        today: LocalDate, start: Int, end: Int, count: Int, rawUnit: String,
    ) {
        // A count of zero, below zero or above 400 leaves the span unreserved. Any other count
        // reserves the span even if the unit's own limit below then rejects it.
        if (count <= 0 || count > 400 || !used.addIfFree(start, end)) return
        val unit = rawUnit.lowercase()
        // Each unit is matched in full against one family at a time, so the order of the checks
        // decides overlaps. Anything left over counts as months.
        val kind = when {
            unit.matches(Regex("""^(?:$minuteWords)$""", RegexOption.IGNORE_CASE)) -> 'm'
            unit.matches(Regex("""^(?:$hourWords)$""", RegexOption.IGNORE_CASE)) -> 'h'
            unit.matches(Regex("""^(?:$dayWords)$""", RegexOption.IGNORE_CASE)) -> 'd'
            unit.matches(Regex("""^(?:$weekWords)$""", RegexOption.IGNORE_CASE)) -> 'w'
            else -> 'M'
        }
        when (kind) {
            'm', 'h' -> if (count <= 72) {
                // The date comes from the shifted moment, so "in 3 hours" said at 22:00 gives
                // 01:00 the next day.
                val at = if (kind == 'm') now.plusMinutes(count.toLong()) else now.plusHours(count.toLong())
                dates.add(
                    DateMention(
                        start, end, at.toLocalDate(), 86, "in N ${if (kind == 'm') "minutes" else "hours"}",
                        time = at.toLocalTime().withSecond(0).withNano(0), timeFromOffset = true,
                    ),
                )
            }
            'd' -> if (count <= 120) {
                // Days are capped at 120, weeks at 52 and months at 24. Each larger unit gets a
                // lower confidence.
                dates.add(DateMention(start, end, today.plusDays(count.toLong()), 80, "in N days"))
            }
            'w' -> if (count <= 52) {
                dates.add(DateMention(start, end, today.plusWeeks(count.toLong()), 78, "in N weeks"))
            }
            else -> if (count <= 24) {
                dates.add(DateMention(start, end, today.plusMonths(count.toLong()), 70, "in N months"))
            }
        }
    }

    // Without a year, a date up to 60 days back stays in this year (marked past), older ones move to next year.
    private fun resolveMonthDay(day: Int, month: Int, explicitYear: Int?, today: LocalDate): Pair<LocalDate, Boolean>? {
        return when {
            explicitYear != null -> {
                // With an explicit year the date is taken as given and only flagged as past, never
                // moved.
                val date = runCatching { LocalDate.of(explicitYear, month, day) }.getOrNull() ?: return null
                date to date.isBefore(today)
            }
            else -> {
                val current = runCatching { LocalDate.of(today.year, month, day) }.getOrNull()
                when {
                    // A date later this year, or today, is used as is.
                    current != null && !current.isBefore(today) -> current to false
                    current != null -> {
                        // Example: on 1 May, "15 March" is 47 days back and stays 15 March of this
                        // year, flagged as past. "1 January" is 120 days back and moves to next
                        // year.
                        val gapDays = today.toEpochDay() - current.toEpochDay()
                        if (gapDays <= 60) current to true
                        else runCatching { LocalDate.of(today.year + 1, month, day) }.getOrNull()?.let { it to false }
                    }
                    else -> null
                }
            }
        }
    }

    private fun nearestTimeSpan(
        text: String, timeSpans: List<Span>,
        windowStart: Int, windowEnd: Int,
    ): Span? {
        // A span qualifies if it lies inside the window, or sits within 14 characters of it with
        // no sentence break or semicolon in between.
        val candidates = timeSpans.filter { s ->
            val gap = gapBetween(windowStart, windowEnd, s.start, s.end)
            gap <= 14 && (
                (s.start >= windowStart && s.end <= windowEnd) ||
                    (if (s.start >= windowEnd) isPlainGap(windowEnd, s.start, 14, text) else isPlainGap(s.end, windowStart, 14, text))
            )
        }
        // The closest qualifying span wins. If none qualifies, the result is null.
        return candidates.minByOrNull { gapBetween(windowStart, windowEnd, it.start, it.end) }
    }

    /**
     * The list of dates must hold the DateMentions that parseAll collected, with offsets into the
     * normalized text that also line up with original.
     */
    fun buildResults(
        original: String, text: String, now: ZonedDateTime,
        dates: List<DateMention>, times: List<TimeCandidate>, timeSpans: List<Span>,
    ): List<WhenHit> {
        val today = now.toLocalDate()
        val results = ArrayList<WhenHit>()
        val linkedTimes = HashSet<TimeCandidate>()
        val linkedSpans = HashSet<Span>()

        // Each time first picks its nearest date within 20 characters that is not separated by a
        // sentence break or semicolon.
        val dateForTime = HashMap<TimeCandidate, DateMention>()
        for (c in times) {
            var best: DateMention? = null
            var bestGap = Int.MAX_VALUE
            for (d in dates) {
                // Dates that already carry an offset time, such as "in 2 hours" or "eod", never
                // take a clock time.
                if (d.timeFromOffset && d.time != null) continue
                val forward = d.end <= c.start
                val gap = gapBetween(d.start, d.end, c.start, c.end)
                if (gap > 20 || (forward && !isPlainGap(d.end, c.start, 20, text))
                    || (!forward && !isPlainGap(c.end, d.start, 20, text))) continue
                // The score is gap × 2, plus 1 when the date follows the time, so a date before
                // the time wins ties. Example: in "kal 5 baje", "kal" ends one character before
                // "5", which scores 2.
                val tieBreak = gap * 2 + if (forward) 0 else 1
                if (tieBreak < bestGap) { bestGap = tieBreak; best = d }
            }
            if (best != null) dateForTime[c] = best
        }
        // Each date keeps only the closest of the times that chose it.
        val claimedDates = HashMap<DateMention, TimeCandidate>()
        for ((c, d) in dateForTime) {
            val rival = claimedDates[d]
            // The comparison is strict, so on an equal gap the time already stored keeps the date.
            if (rival == null || gapBetween(d.start, d.end, c.start, c.end) < gapBetween(d.start, d.end, rival.start, rival.end))
                claimedDates[d] = c
        }

        for (d in dates) {
            var alternate = d.alternate
            var time = d.time
            var start = d.start
            var end = d.end
            val c = claimedDates[d]
            // The search window is widened to cover the claimed time, so "kal shaam 5 baje" finds
            // "shaam" between the two.
            val part = nearestTimeSpan(
                text, timeSpans,
                if (c != null) minOf(start, c.start) else start,
                if (c != null) maxOf(end, c.end) else end,
            )
            var confidence: Int
            var meridiemAssumed = false
            var timeFromPart = false
            // A claimed time is applied unless the date already has an offset time.
            if (c != null && (!d.timeFromOffset || time == null)) {
                // A nearby part-of-day span takes precedence over the date's own part of day.
                val context = part?.part ?: d.partOfDay
                val resolved = resolveTime(c.hour, c.minute, c.meridiem, c.explicitMeridiem, context)
                if (resolved != null) {
                    time = resolved.first
                    meridiemAssumed = resolved.second
                    linkedTimes.add(c)
                    start = minOf(start, c.start)
                    end = maxOf(end, c.end)
                    // A time with a guessed meridiem costs 1 point, and a resolved time otherwise
                    // adds 5. Example: typed "kal 5 baje" in a neutral sentence gives 68 - 1 = 67.
                    confidence = if (meridiemAssumed) d.rawConfidence - 1 else d.rawConfidence + 5
                    if (part != null) { linkedSpans.add(part); start = minOf(start, part.start); end = maxOf(end, part.end) }
                } else {
                    confidence = d.rawConfidence
                }
            } else if (time == null && part != null) {
                // With no clock time, a nearby part-of-day word supplies its default time and adds
                // 2.
                time = part.part.defaultTime
                linkedSpans.add(part)
                start = minOf(start, part.start)
                end = maxOf(end, part.end)
                confidence = d.rawConfidence + 2
                timeFromPart = true
            } else {
                confidence = d.rawConfidence
            }
            // A weekday naming today stays today only if the linked time is still ahead.
            if (alternate == null || time == null || c == null ||
                ZonedDateTime.of(alternate, time, now.zone).isBefore(now)
            ) {
                // Falls back to the mention's own date unless there is a same-day alternate, a
                // time, a linked clock time, and that moment is not already past.
                alternate = d.date
            }
            val effectiveDate: LocalDate = alternate
            // A hit is past if the mention was flagged past or the chosen date is before today.
            val past = d.past || effectiveDate.isBefore(today)
            // A hit today whose time is more than a minute behind now is flagged and loses 25
            // points, but it is not marked past.
            val passedToday = !past && effectiveDate == today && time != null &&
                ZonedDateTime.of(effectiveDate, time, now.zone).isBefore(now.minusMinutes(1))
            // Past hits are capped at 20, which keeps them below parseOne's threshold even before
            // its past check.
            if (past) confidence = minOf(confidence, 20)
            if (passedToday) confidence -= 25
            // The arguments are positional: date, time, span, snippet, confidence, then flags for
            // past, passed today, rolled over, guessed meridiem, time from part of day, and
            // uncertain, followed by the mention's kind.
            results.add(
                WhenHit(
                    effectiveDate, time,
                    start, end,
                    original.substring(start, minOf(end, original.length)).trim(),
                    confidence.coerceIn(0, 100),
                    past,
                    passedToday,
                    false,
                    meridiemAssumed,
                    timeFromPart,
                    d.uncertain,
                    d.kind,
                ),
            )
        }

        for (c in times) {
            // Times that chose a date, even one that lost that date to a closer time, produce no
            // hit at all. Only unpaired times continue.
            if (c in linkedTimes || c in dateForTime) continue
            // Spans are refiltered on each pass, so a span taken by one standalone time is
            // unavailable to the next.
            val spans = timeSpans.filter { it !in linkedSpans }
            var end = c.end
            val part = nearestTimeSpan(text, spans, c.start, end)
            val resolved = resolveTime(c.hour, c.minute, c.meridiem, c.explicitMeridiem, part?.part)
                ?: continue
            val meridiemAssumed = resolved.second
            val time = resolved.first
            // A time already past today moves to tomorrow.
            val rolledOver = ZonedDateTime.of(today, time, now.zone).isBefore(now)
            val resolvedDate = if (rolledOver) today.plusDays(1) else today
            var start = c.start
            if (part != null) { linkedSpans.add(part); start = minOf(start, part.start); end = maxOf(end, part.end) }
            // Confidence starts at 52 and loses 6 for a guessed meridiem and 4 for a rollover.
            // Example: "at 5" said at 18:00 becomes 17:00 tomorrow at 42, below parseOne's
            // threshold.
            results.add(
                WhenHit(
                    resolvedDate, time,
                    start, end,
                    original.substring(start, minOf(end, original.length)).trim(),
                    52 - (if (meridiemAssumed) 6 else 0) - (if (rolledOver) 4 else 0),
                    false, false, rolledOver,
                    meridiemAssumed, false, false,
                    "time only",
                ),
            )
        }

        for (p in timeSpans) {
            // Part-of-day words produce hits on their own only when the text has no date and no
            // time at all.
            if (p in linkedSpans || dates.isNotEmpty() || times.isNotEmpty()) continue
            val time = p.part.defaultTime
            // The span's default time decides between today and tomorrow. The rollover flag is set
            // when the result is tomorrow.
            val date = if (ZonedDateTime.of(today, time, now.zone).isBefore(now)) today.plusDays(1) else today
            results.add(
                WhenHit(
                    date,
                    time,
                    p.start, p.end,
                    original.substring(p.start, minOf(p.end, original.length)).trim(),
                    30,
                    false, false, date != today,
                    false, true, true,
                    "part of day",
                ),
            )
        }

        return results
    }

    // +1 if the sentence around the position speaks of the future, -1 of the past, 0 if unclear.
    private fun getDirection(start: Int, text: String): Int {
        // The sentence starts just after the last break found before the position.
        var sentenceStart = 0
        for (mark in sentenceBreak.findAll(text)) {
            if (mark.range.first >= start) break
            sentenceStart = mark.range.last + 1
        }
        // The sentence ends at the first break at or after the position, or at the end of the
        // text.
        val end = sentenceBreak.find(text, start)?.range?.first ?: text.length
        // Both pattern tests run on the whole sentence, so a tense word anywhere in it counts,
        // whether before or after the date.
        val sentence = text.substring(sentenceStart, end.coerceAtLeast(sentenceStart))
        val past = pastTense.containsMatchIn(sentence)
        val future = futureIntent.containsMatchIn(sentence)
        // Example: "kal call karna" gives +1, "kal gaya tha" gives -1, and a sentence with both
        // kinds of words or neither gives 0.
        return when {
            future && !past -> 1
            past && !future -> -1
            else -> 0
        }
    }

    // Keeps the length of the text so that offsets stay valid for the original string.
    fun normalizeText(text: String): String = buildString(text.length) {
        for (ch in text) {
            // Non-ASCII decimal digits, such as Devanagari or Gujarati digits, become ASCII
            // digits. Character.digit gives 0 to 9, and adding 48 gives the code of '0' to '9'.
            val digit = if (ch.code > 127 && Character.getType(ch) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
                Character.digit(ch, 10).toChar().code+ 48
            } else when (ch) {
                '\u00A0', '\u2009', '\u202F', '\u200B' -> ' '.code
                '\u2019', '\u2018' -> '\''.code
                else -> Character.toLowerCase(ch).code
            }
            append(digit.toChar())
        }
    }

    /**
     * Builds a whole-word alternation from the English and native-script word lists. An empty side
     * is left out of the alternation.
     */
    private fun wordPattern(english: String, native: String): String {
        val parts = buildList {
            // English words must stand alone, with no letter, mark or digit on either side.
            if (english.isNotEmpty()) add("(?<![\\p{L}\\p{M}\\p{N}])(?:$english)(?![\\p{L}\\p{M}\\p{N}])")
            // Native words may carry up to two extra letters or marks before the boundary, which
            // admits inflected forms such as a trailing suffix.
            if (native.isNotEmpty()) add("(?<![\\p{L}\\p{M}\\p{N}])(?:$native)[\\p{L}\\p{M}]{0,2}(?![\\p{L}\\p{M}\\p{N}])")
        }
        return parts.joinToString("|")
    }
}
