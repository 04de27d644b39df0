package app.rules

/**
 * Builds a concise one-line record subject from a pasted message body
 * (English, Hindi, Hinglish or Gujarati).
 */
internal object SubjectBuilder {

    /**
     * Tokens that are pure filler / greetings / generic request words — never the
     * "meat" of the enquiry. Matched as whole tokens only.
     */
    private val STOP = TextSanitizer.normalizeNfc(
        "hi hii hiii hiiii hello helo hallo hey hlo hy dear sir sirji madam mam maam ji team " +
            "good morning afternoon evening night please pls plz plzz kindly send share need want " +
            "me the a an details detail info information price prices pricing rate rates cost costs " +
            "quote enquiry enquiries inquiry inquiries enq interested ok okay test testing message " +
            "msg new lead whatsapp query question regarding about call callback back kya hai he h " +
            "bhejo bhej do batao bataiye bhai kem cho chho chhe namaste namaskar ram jai shree " +
            "hmm thanks thank you u ur your product products no subject untitled re fwd fw fyi " +
            "sms chat from web website form contact us " +
            // Devanagari (Hindi): greetings/fillers/request words.
            "नमस्ते नमस्कार हैलो हेलो हाय जानकारी कीमत भाव रेट दाम पूछताछ " +
            "विवरण जी सर कृपया भेजें भेजो बताओ बताइए क्या है प्राइस डिटेल्स " +
            // Gujarati
            "નમસ્તે નમસ્કાર હેલો હાય કિંમત ભાવ માહિતી પૂછપરછ વિગત કેમ છો છે જી " +
            "સાહેબ મોકલો જણાવો શું પ્રાઇસ ડિટેલ્સ",
    ).split(Regex("\\s+")).toSet()

    /** A line that is only a greeting. */
    private val GREETING_ONLY = Regex(
        "^(hi+|hello|hey|dear\\b.*|good\\s+(morning|afternoon|evening)|" +
            "namaste|namaskar|kem\\s+ch+o|sir|madam|" +
            // Devanagari + Gujarati equivalents (same rule, non-Latin scripts).
            "नमस्ते|नमस्कार|નમસ્તે|નમસ્કાર)[\\s,!.]*$",
        RegexOption.IGNORE_CASE,
    )

    /** True when [text] carries no real enquiry — only a phone number or
     *  filler/greeting/request words. */
    fun isFillerOnly(text: String?): Boolean {
        // A null body is treated as empty and so counts as filler.
        val t = (text ?: "").trim()
        if (t.isEmpty()) return true
        val nd = TextSanitizer.toAsciiDigits(t)
        val digits = nd.filter { it.isDigit() }
        // Only digits in any script plus phone separators, with at least 6 digits once converted
        // to ASCII, e.g. "+91 98765" has 7 digits and counts as a phone.
        val isPhone = t.matches(Regex("^[\\s+()\\-.\\p{Nd}]+$")) && digits.length >= 6
        if (isPhone) return true
        // Removes repeated "re:"/"fwd:" prefixes and turns punctuation into spaces, so "Re: Hi,
        // sir!" becomes "hi sir", which is all stop words.
        val norm = TextSanitizer.normalizeNfc(t).lowercase()
            .replace(Regex("^\\s*((re|fwd?|fw)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "")
            .replace(Regex("[^\\p{L}\\p{M}\\p{N}\\s]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (norm.isEmpty()) return true
        // A single token outside STOP makes the text substantive.
        return norm.split(' ').all { it in STOP }
    }

    fun buildSubject(text: String?, sender: String): String {
        var t = (text ?: "").replace("\r", "")
        // Split on line breaks AND after sentence enders (., ?, !, and the Hindi
        // danda "।") so a single-paragraph chat yields individual sentences.
        val lines = t.split(Regex("(?<=[.!?।])\\s+|\\n+"))
            .map { it.replace(Regex("^[\\s>*•\\-–]+"), "").trim() }
            .filter { it.isNotEmpty() }

        // The first substantive line.
        val line = lines.firstOrNull { ln ->
            when {
                // Lines shorter than 8 characters are skipped whatever they contain.
                ln.length < 8 -> false
                // Pure greeting line ("Hlo").
                ln.matches(GREETING_ONLY) -> false
                // Only filler words or a phone number.
                isFillerOnly(ln) -> false
                // A phone number or email on its own line is contact detail.
                ln.matches(Regex("^[\\w.+-]+@[\\w.-]+$")) -> false
                // A line of only digits and phone separators, at least 7 characters long, is
                // skipped as a number.
                ln.matches(Regex("^\\+?[\\d\\s()-]{7,}$")) -> false
                // Sign-off line.
                Regex("^(thanks?|regards|best regards|thank you)\\b", RegexOption.IGNORE_CASE).containsMatchIn(ln) -> false
                else -> true
            }
        } ?: ""

        // Strip leading "Hello/Dear name/..." etc, only at the START.
        var subject = line
            .replace(
                Regex("^(?:hi+|hello|hey|dear\\s+\\w+|namaste|good\\s+(?:morning|afternoon|evening))[\\s,!.:-]+", RegexOption.IGNORE_CASE),
                "",
            )
            .replace(Regex("[.!?।]+$"), "") // drop trailing sentence punctuation
            .trim()

        val senderClean = sender.trim()
        // Checked again after the greeting is stripped, e.g. "Hello, please share price" leaves
        // "please share price", which falls back to the sender.
        val fillerOnly = isFillerOnly(subject)
        if (subject.isEmpty() || fillerOnly) {
            // A filler-only paste has no real enquiry — fall back to the sender, or blank.
            return if (senderClean.isNotEmpty()) "Enquiry from $senderClean" else ""
        }

        subject = subject.replaceFirstChar { it.uppercase() }

        // Cap at 70 chars: cut at 71, drop the partial last word and trailing
        // separators, then append "…".
        if (subject.length > 70) {
            // The last word is dropped even if the cut lands on a word boundary. A 71-character
            // run with no spaces stays whole.
            var cut = subject.substring(0, 71)
            cut = cut.replace(Regex("\\s+\\S*$"), "")
            cut = cut.replace(Regex("[,;:-]+$"), "")
            subject = "$cut…"
        }

        // The sender is added only to short subjects that don't already contain it
        // (case-insensitive), e.g. "Need 20 chairs - Sender".
        if (senderClean.isNotEmpty() &&
            subject.length < 50 &&
            !subject.lowercase().contains(senderClean.lowercase())
        ) {
            subject = "$subject - $senderClean"
        }

        return subject
    }
}
