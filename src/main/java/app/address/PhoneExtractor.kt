package app.address

import app.text.toAsciiDigits

internal object PhoneExtractor {

    /** URL-like tokens — contain digits but are not phone numbers. */
    val URL_PATTERN = Regex("\\b(?:https?://|www\\.)\\S+", RegexOption.IGNORE_CASE)

    val PROMO_PATTERN = PhonePatternHolder.PROMO_PHONE

    /** Indian mobile, optionally prefixed with +91, (+91), 91 or a 0 trunk digit. */
    val INDIAN_MOBILE = Regex("(?<![\\d\\w@])((?:\\+\\s?91[\\s.\\-]?|\\(\\+91\\)\\s?|91[\\s.\\-]?(?=[6-9]\\d{9}(?!\\d))|91[\\s.\\-]|0)?(?:[6-9]\\d{4}[\\s.\\-]?\\d{5}|[6-9]\\d{2}[\\s.\\-]\\d{3}[\\s.\\-]\\d{4}|[6-9]\\d{9}))(?![\\d@a-z_])")

    /** Other phone shapes: +CC international, 0-trunk landline, grouped digits, bare 10–12 digit runs. */
    val GENERAL_PHONE = Regex("(?<![\\d\\w@])(\\+\\s?\\d{1,3}[\\s.\\-]?(?:\\(?\\d{1,5}\\)?[\\s.\\-]?){1,4}\\d{2,6}|\\(?0\\d{2,4}\\)?[\\s.\\-]?\\d{3,4}[\\s.\\-]?\\d{3,4}|\\d{3,5}[\\s.\\-]\\d{3,5}(?:[\\s.\\-]\\d{2,5})?|\\d{10,12})(?![\\d\\w@])")

    /** Mobile / WhatsApp label right before a number (English, Gujarati, Hindi). */
    val MOBILE_LABEL = Regex("(?:mobile|mob\\b|cell|whats\\s?app|whatsapp|wa\\b|call me|contact|phone|ph\\b|mo\\b|\u0aae\u0acb\u0aac\u0abe\u0a88\u0ab2|\u0aae\u0acb\u0aac\u0abe\u0a87\u0ab2|\u0aab\u0acb\u0aa8|\u0aa8\u0a82\u0aac\u0ab0|\u0935\u0949\u091f\u094d\u0938\u0910\u092a|\u0935\u094d\u0939\u093e\u091f\u094d\u0938\u090f\u092a|\u092e\u094b\u092c\u093e\u0907\u0932|\u092b\u094b\u0928|\u0928\u0902\u092c\u0930)\\s*(?:no\\.?|number|num)?\\s*[:\\-\u2013#.]?\\s*$",
        RegexOption.IGNORE_CASE)

    /** Office / landline label right before a number. */
    val LANDLINE_LABEL = Regex("(?:office|landline|tel\\b|telephone|fax|work|\u0a9f\u0ac7\u0ab2|\u0a93\u0aab\u0abf\u0ab8|\u0911\u092b\u093f\u0938|\u0915\u093e\u0930\u094d\u092f\u093e\u0932\u092f)\\s*(?:no\\.?|number)?\\s*[:\\-\u2013#.]?\\s*$",
        RegexOption.IGNORE_CASE)

    /** Labels of ids, amounts and codes whose digits are not phone numbers. */
    val ID_LABEL = Regex("(?:aadhaar|aadhar|uid|a/c|acc(?:ount)?(?:\\s*no)?|ifsc|utr|ref(?:erence)?|txn|transaction|order|invoice|inv|bill|po\\b|gst|pan|cheque|chq|ticket|id|no\\.?|number|#|\u0906\u0927\u093e\u0930|\u0a86\u0aa7\u0abe\u0ab0|rs\\.?|inr|\u20b9|usd|\\$|amount|amt|total|pin\\s*code|pincode|pin|zip)\\s*[:\\-\u2013#.]?\\s*$",
        RegexOption.IGNORE_CASE)

    /** Phone label that outweighs an id label in the same window. */
    val PHONE_LABEL = Regex("(?:mobile|mob|cell|whatsapp|phone|call|contact|tel|ph|mo|whats\\s?app|\u0aae\u0acb\u0aac\u0abe\u0a88\u0ab2|\u0aab\u0acb\u0aa8|\u092e\u094b\u092c\u093e\u0907\u0932|\u092b\u094b\u0928)\\s*(?:no\\.?|number|num)?\\s*[:\\-\u2013#.]?\\s*$",
        RegexOption.IGNORE_CASE)

    /** A bare "no." / "number" / "#" label at the end of the window. */
    val NUMBER_LABEL = Regex("(?:\\bno\\.?|\\bnumber|#)\\s*[:\\-\u2013#.]?\\s*$", RegexOption.IGNORE_CASE)

    val IP_LIKE = Regex("^\\d{1,3}(?:\\.\\d{1,3}){3}$")

    val DATE_SHAPED = listOf(Regex("^\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}$"),
        Regex("^\\d{1,2}[-/.]\\d{1,2}[-/.]\\d{2,4}$"))

    /** Aadhaar-style 4-4-4 grouping. */
    val AADHAAR_LIKE = Regex("^[2-9]\\d{3}\\s\\d{4}\\s\\d{4}$")

    val LONG_DIGIT_RUN = Regex("(?<![\\d\\w@])((?:\\+\\s?|\\(\\+)?\\d[\\d\\s().\\-]{8,22}\\d)(?![\\d\\w@])")

    /** Digit runs in which OCR may have read digits as O, o, l, I or |. */
    val OCR_DIGITS = Regex("(?<![A-Za-z])[+(]?[\\dOolI|][\\dOolI|\\s().\\-]{7,}[\\dOolI|](?![A-Za-z])")

    /** Phones in wa.me links, phone= query parameters and tel: links. */
    val LINK_PHONE = Regex("(?i)(?:wa\\.me/\\+?|[?&]phone=\\+?|(?<![A-Za-z])tel:\\+?)([\\d][\\d\\s\\-]{7,18}\\d)(?![\\d])")

    fun extractPhones(rawText: String): List<String> {
        // Phones encoded in links (wa.me/…, ?phone=…, tel:…) are pulled from the unmasked text,
        // because URL tokens are blanked below.
        val fromUrls = LINK_PHONE.findAll(rawText.toAsciiDigits()).map { it.groupValues[1] }.toList()

        // URLs also contain digit runs that the phone regexes would match — blank them out.
        val withoutUrls = URL_PATTERN.replace(rawText.toAsciiDigits()) { " ".repeat(it.value.length) }
        // Promo and URL text is replaced by spaces of the same length, so every offset into the
        // masked text still lines up with the characters around it.
        val withoutPromo = PROMO_PATTERN.replace(withoutUrls) { " ".repeat(it.value.length) }
        // The OCR letter-to-digit swap is one character for one character, so the `used` array and
        // the 24-character label windows keep the same offsets.
        val masked = OCR_DIGITS.replace(withoutPromo) { match ->
            match.value.map { c ->
                when (c) {
                    'O', 'o' -> '0'
                    'l', 'I', '|' -> '1'
                    else -> c
                }
            }.joinToString("")
        }

        // Characters already claimed by an accepted number; later passes skip them.
        val used = BooleanArray(masked.length)
        val hits = ArrayList<Hit>()

        // The Indian mobile pass runs first so its spans are claimed in `used`; the later long-run
        // and general passes skip any overlapping match.
        for (match in INDIAN_MOBILE.findAll(masked)) {
            addCandidate(masked, used, hits, match, true)
        }

        // Long digit runs: only a 10-digit Indian mobile (after dropping a leading 91) is taken here.
        for (match in LONG_DIGIT_RUN.findAll(masked)) {
            val span = match.groups[1]!!.range
            // The run overlaps a number that has already been accepted.
            if (span.any { used[it] }) continue
            val start = span.first
            val end = span.last
            val raw = masked.substring(start, end + 1)
            var digits = raw.filter { it.isDigit() }
            val hasPlus = raw.trimStart().startsWith("+") || raw.trimStart().startsWith("(+")
            // A leading 91 on 12 digits is taken as the country code, e.g. "+91 98765-43210" gives
            // 919876543210, which becomes 9876543210.
            if (digits.length == 12 && digits.startsWith("91")) {
                digits = digits.substring(2)
            }
            if (digits.length == 10 && digits[0] in '6'..'9') {
                // all-identical digits are filler, not a real number
                if (digits.toSet().size == 1) continue
                // Label intent is read from up to 24 characters before the match, on the same line.
                val window = masked.substring(maxOf(0, start - 24), start)
                val lineWindow = window.substringAfterLast('\n', window)
                val mobileLabel = MOBILE_LABEL.containsMatchIn(lineWindow)
                if (!mobileLabel) {
                    // Without a mobile label, a run is kept only if it starts with "+" and its
                    // digits start with 91.
                    if (!hasPlus) continue
                    if (!raw.filter { it.isDigit() }.startsWith("91")) continue
                }
                // An id label in the window rejects the run unless a phone label is also there.
                if (!ID_LABEL.containsMatchIn(lineWindow) || PHONE_LABEL.containsMatchIn(lineWindow)) {
                    for (k in start..end) used[k] = true
                    val prefix = if (hasPlus) "+91 " else ""
                    val phone = "$prefix${digits.substring(0, 5)} ${digits.substring(5)}"
                    // Mobile label 3 plus base 2, plus 1 below for "+", so scores range from 2 to
                    // 6.
                    val score = (if (mobileLabel) 3 else 0) + 2
                    hits.add(Hit(start, score + (if (hasPlus) 1 else 0), phone))
                }
            }
        }

        for (match in GENERAL_PHONE.findAll(masked)) {
            addCandidate(masked, used, hits, match, false)
        }

        // Dedup by normalized digits; link phones come first.
        val seen = HashSet<String>()
        // Link phones register in `seen` first, so the same number found in the text is dropped.
        val linkPhones = fromUrls.filter { seen.add(normalize(it)) }
        // Sorting by score, then by position, means deduplication keeps the best-scored form of
        // each number.
        val unique = hits.sortedWith(compareByDescending<Hit> { it.score }.thenBy { it.start })
            .filter { seen.add(normalize(it.phone)) }
        return linkPhones + unique.map { it.phone }
    }

    fun addCandidate(text: String, used: BooleanArray, hits: ArrayList<Hit>, match: MatchResult, indian: Boolean) {
        val span = match.groups[1]!!.range
        if (span.any { used[it] }) return
        val start = span.first
        val end = span.last
        val raw = text.substring(start, end + 1).trim()
        var score = 0
        // 8–15 digits only
        val digitCount = raw.count { it.isDigit() }
        // 15 is the E.164 maximum; fewer than 8 digits is too short for any phone shape here.
        if (digitCount !in 8..15) return
        // all-identical digits are filler, not a real number
        if (raw.filter { it.isDigit() }.toSet().size == 1) return
        // Date / IP / Aadhaar guard
        if (DATE_SHAPED.any { it.matches(raw) }) return
        if (IP_LIKE.matches(raw) || AADHAAR_LIKE.matches(raw)) return

        val window = text.substring(maxOf(0, start - 24), start)
        val lineWindow = window.substringAfterLast('\n', window)
        // A phone label overrides an id label; "Mobile No: …" counts as a phone, not an id.
        var idLabelled = ID_LABEL.containsMatchIn(lineWindow) && !PHONE_LABEL.containsMatchIn(lineWindow)
        if (idLabelled && indian) {
            // A bare "No." only counts as an id label when an id label also precedes it.
            val numberLabel = NUMBER_LABEL.find(lineWindow)
            if (numberLabel != null) {
                // In "No. 98765 43210" the head is empty, so the "No." alone does not mark an id.
                val head = lineWindow.substring(0, numberLabel.range.first)
                if (!ID_LABEL.containsMatchIn(head.trimEnd())) {
                    idLabelled = false
                }
            }
        }
        if (idLabelled) return

        val hasPlus = raw.startsWith("+") || raw.startsWith("(+")
        val mobileLabel = MOBILE_LABEL.containsMatchIn(lineWindow)
        if (!indian && !hasPlus && !mobileLabel) {
            // Unlabelled bare runs: too long for a number unless it is a 0-trunk landline.
            val digits = raw.filter { it.isDigit() }
            val trunk = digits.startsWith("0") && digits.length in 10..11
            val allDigits = raw.all { it.isDigit() }
            // && binds before ||. Unless it has a 0 trunk, a plain 11-digit run such as
            // 12345678901 is rejected, and so is any run over 12 digits.
            if (!trunk && allDigits && digits.length > 10 || !trunk && digits.length > 12) return
        }
        if (indian) score = 2
        if (mobileLabel) score += 3
        // A landline label pushes the number below mobile-labelled and Indian hits.
        if (LANDLINE_LABEL.containsMatchIn(lineWindow)) score -= 2
        if (hasPlus) score++
        for (k in start..end) used[k] = true
        hits.add(Hit(start, score, raw.replace(Regex("\\s+"), " ")))
    }

    /** Last-10-digits normalization so +91/0/91 prefixes and spacing don't create duplicates. */
    fun normalize(phone: String): String {
        val d = phone.filter { it.isDigit() }
        // "+91 98765 43210" and "098765 43210" both become 9876543210; other lengths and prefixes
        // are compared as full digit strings.
        return if (d.length > 10 && (d.startsWith("91") || d.startsWith("0"))) d.takeLast(10) else d
    }
}
