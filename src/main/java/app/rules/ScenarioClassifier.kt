/*
 * Sorts a piece of captured text into one business scenario by counting weighted regex matches for
 * English wording and for wording in other languages written in Latin, Devanagari and Gujarati
 * script. It then builds keyword suggestions, warning flags, an optional follow-up and a list of
 * missing contact fields. classify scores every SCENARIOS entry, ranks the totals, and looks the
 * winners up again by id to get their labels, keywords and switches. Blank text, ties and text
 * with no matches end in fixed ids that are not in the table: S-INFO, S-AMB and S-CON-DISC.
 */
package app.rules

import java.time.LocalDate
import app.velmelor.truncate

/**
 * Holds only read-only tables and a stateless function, so each regex is compiled once and shared
 * by every classify call.
 */
object ScenarioClassifier {
    // Pairs a case-insensitive pattern with the weight each match adds to a scenario's score.
    fun wp(w: Int, p: String) = Pair(Regex(p, RegexOption.IGNORE_CASE), w)

    /**
     * Order matters here: equal scores keep this order after sorting, and ids are found with
     * first, so each id must appear once. Only S-DOC caps its score, at 1. For example, "please
     * find attached quote" gives S-DOC two matches capped to 1 and S-SAL-ENQ one match for quote,
     * which is a tie and yields S-AMB. The kW/MW pattern uses letter lookarounds instead of word
     * boundaries so that "10kw" still matches. Complaint phrases weigh 3, so one of them outranks
     * two single-weight hits elsewhere.
     */
    val SCENARIOS = listOf(
        Scenario("S-SAL-ENQ","New business enquiry", listOf("lead"), true, false, listOf(
            wp(1,"\\b(quote|quotation|price|pricing|prices|rates?|enquir(?:y|ies)|inquir(?:y|ies)|requirement|looking for|interested in|rfq|availability|catalog(?:ue)?|brochure|capacity|bulk order|demo|solar|buy|estimate)\\b"),
            wp(1,"(?<![A-Za-z])(?:kwp?|mw)(?![A-Za-z])"),
            wp(1,"\\b(bhav|bhaav|bhaw|kimat|kimmat|keemat|chahiye|chahie|chaiye|zaroorat|jarurat|jaroorat|joiye|joie|puchna|jaankari|jankari|kitna|kitne)\\b"),
            wp(1,"कीमत|भाव|पूछताछ|जरूरत|आवश्यकता|कोटेशन|क्वोटेशन|ऑर्डर|उपलब्ध|चाहिए|चाहिये|जानकारी|सोलर"),
            wp(1,"ભાવ|કિંમત|પૂછપરછ|જરૂર|જરૂરિયાત|ક્વોટ|કોટેશન|ઓર્ડર|ઉપલબ્ધ|જોઈએ|જોઇએ|સોલાર|માહિતી")), Int.MAX_VALUE),
        Scenario("S-SAL-FUP","Existing customer follow-up", listOf("note","activity"), true, false, listOf(
            wp(1,"\\b(as discussed|following up|follow[- ]?up|per our (?:call|discussion)|as per (?:our )?(?:call|discussion|conversation)|any update|revised quote|revision|negotiat\\w+|order status|our last meeting)\\b"),
            wp(1,"\\b(baat hui thi|pichli baat|update bhej|status kya)\\b"),
            wp(1,"फॉलो ?अप|पिछली बातचीत|अपडेट|बात हुई थी"),
            wp(1,"ફોલો ?અપ|અગાઉ ચર્ચા|અપડેટ|વાત થઈ હતી")), Int.MAX_VALUE),
        Scenario("S-REC-APP","Recruitment / application", listOf("applicant"), false, false, listOf(
            wp(1,"\\b(resume|cv|curriculum vitae|applying for|application for|job application|candidate|interview|vacanc(?:y|ies)|hiring|job opening|years? of experience|notice period|fresher|current ctc|expected ctc|b\\.?tech|mba|career objective)\\b|linkedin\\.com/in"),
            wp(1,"\\b(objective|experience|work experience|professional experience|skills|education|qualifications?|date of birth|dob|nationality|declaration|references|diploma|b\\.?e\\.?|b\\.?sc|m\\.?sc|m\\.?tech|iti)\\b\\s*[:\\n]"),
            wp(1,"बायोडाटा|बायोडेटा|रिज्यूमे|नौकरी|इंटरव्यू|साक्षात्कार|आवेदन"),
            wp(1,"બાયોડેટા|રેઝ્યૂમે|નોકરી|ઇન્ટરવ્યૂ|સીવી|અરજી")), Int.MAX_VALUE),
        Scenario("S-TSK","Task / assignment", listOf("task","todo"), true, false, listOf(
            wp(1,"\\b(please (?:do|complete|prepare|send|share|update|arrange|check)|assign(?:ed)? to|action item|deadline|to-?do|can you (?:please )?(?:send|prepare|arrange)|task|due (?:on|by|date)|submit|complete by|deliver by|prepare|finish)\\b"),
            wp(1,"कृपया|काम(?!\\s*नहीं)|असाइन|समय सीमा"),
            wp(1,"મહેરબાની કરીને|કામ(?!\\s*(?:નથી|ન\\s))|સોંપ|સમયમર્યાદા")), Int.MAX_VALUE),
        Scenario("S-REM","Reminder / commitment", listOf("activity","todo"), true, false, listOf(
            wp(1,"\\b(remind(?:er)?|i will (?:call|send|share|get back)|will revert|revert|call (?:me )?back|callback|ping me|let'?s (?:talk|connect|catch up)|get back to (?:you|me))\\b"),
            wp(1,"\\b(call karna|call karunga|call karenge|phone karna|baad mein call|wapas call|yaad dila)\\b"),
            wp(1,"याद दिला|वापस कॉल|बात करते|संपर्क करूंगा|कॉल करना|फोन करना|फोन करूंगा"),
            wp(1,"યાદ અપાવ|પાછો ફોન|ફરી ફોન|વાત કરીએ|સંપર્ક કરીશ|ફોન કરજો|ફોન કરીશ")), Int.MAX_VALUE),
        Scenario("S-CS-CMP","Customer complaint / support", listOf("ticket"), false, false, listOf(
            // EN: allow inflected forms (complains/complaining) and support/service keywords
            wp(1,"\\b(complain\\w*|not working|doesn'?t work|isn'?t working|stopped working|broken|defect\\w*|damaged|warranty|refund|issue with|issue|problem with|problem|faulty|delay(?:ed)? delivery|escalat\\w+|unhappy|support request|support|ticket|error|bug|unable to|can'?t login|not responding|service request)\\b"),
            wp(3,"\\b(kharab|band ho gaya|kaam nahi kar\\w*|chal nahi raha|nahi chal|shikayat|samasya|nathi chalatu|kaam nathi kar\\w*|fariyad)\\b"),
            wp(1,"शिकायत|खराब|समस्या|गारंटी|वापसी|देरी"),
            wp(3,"काम\\s*नहीं|चल\\s*नहीं|बंद हो"),
            wp(1,"ફરિયાદ|ખરાબ|સમસ્યા|વોરંટી|રિફંડ|મોડું"),
            wp(3,"કામ\\s*નથી|ચાલતું\\s*નથી|બંધ થઈ")), Int.MAX_VALUE),
        Scenario("S-PUR","Purchase / vendor", listOf("contact","task"), false, false, listOf(
            wp(1,"\\b(vendor|supplier|purchase (?:order|request)|po number|rfq|quotation received|our requirement|we need to buy|delivery commitment)\\b"),
            wp(1,"विक्रेता|सप्लायर|खरीद|पर्चेज"),
            wp(1,"વિક્રેતા|સપ્લાયર|ખરીદી|પરચેઝ")), Int.MAX_VALUE),
        Scenario("S-FIN","Finance / invoice / payment (restricted)", listOf("note","activity"), true, true, listOf(
            wp(1,"\\b(invoice|payment|paid|outstanding|overdue|credit note|ledger|gst|tds|utr|bank transfer|cheque|remittance|statement of account|neft|rtgs|ifsc|receipt|credited|debited|upi|a/c|emi|loan|premium)\\b"),
            wp(1,"बकाया|भुगतान|चालान|बिल|पेमेंट|रसीद"),
            wp(1,"બાકી|ચુકવણી|ઇન્વોઇસ|બિલ|પેમેન્ટ|રસીદ")), Int.MAX_VALUE),
        Scenario("S-MTG","Meeting / event", listOf("meeting"), false, false, listOf(
            wp(1,"\\b(meeting|schedule (?:a )?(?:call|meeting)|call at|zoom|google meet|teams meeting|appointment|site visit|demo at|calendar invite|invitation|invite|joining info|join with|let'?s meet|visit at)\\b|meet\\.google\\.com|zoom\\.us|teams\\.microsoft\\.com"),
            wp(1,"मीटिंग|बैठक|अपॉइंटमेंट|साइट विजिट|मुलाकात"),
            wp(1,"મીટિંગ|બેઠક|એપોઇન્ટમેન્ટ|સાઇટ વિઝિટ|મુલાકાત")), Int.MAX_VALUE),
        Scenario("S-APR","Approval / escalation", listOf("task","activity"), true, false, listOf(
            wp(1,"\\b(approval|approve|sign[- ]?off|authori[sz]e|escalat\\w+|management decision|please confirm)\\b"),
            wp(1,"मंजूरी|अनुमोदन"), wp(1,"મંજૂરી|અનુમોદન")), Int.MAX_VALUE),
        Scenario("S-MKT","Marketing / campaign", listOf("lead","task"), false, false, listOf(
            wp(1,"\\b(campaign|influencer|collaboration|partnership|creative|ad (?:copy|creative)|content calendar|sponsor\\w*|promotion)\\b"),
            wp(1,"अभियान|प्रचार|विज्ञापन"), wp(1,"અભિયાન|પ્રચાર|જાહેરાત")), Int.MAX_VALUE),
        Scenario("S-DOC","Document submission", listOf("attach","note"), false, false, listOf(
            wp(1,"\\b(attached|attachment|enclosed|please find|find attached|document(?:s)? (?:attached|submitted)|submitting)\\b"),
            wp(1,"संलग्न|अटैच"), wp(1,"સાથે જોડેલ|એટેચ")), 1)
    )

    /**
     * Matches label-style lines such as "Phone:" at the start of any line, allowing leading spaces
     * or tabs and either an ASCII or a full-width colon. Group 1 is the label as written.
     */
    val CONTACT_LINE = Regex("(?im)^[ \\t]*(name|designation|title|company|organi[sz]ation|mobile|phone|tel|e-?mail|address|website|web)[ \\t]*[:：]")

    /**
     * Keeps no state between calls. emails and phones are only checked for emptiness and size, and
     * today anchors the date parse.
     */
    fun classify(text: String, emails: List<String>, phones: ArrayList<String>,
                 checkMixedLang: Boolean, today: LocalDate, source: String): Result {
        val lang = TextSanitizer.detectScript(text)
        val flags = mutableListOf<Flag>()
        // Only raises a warning; the text is still scored like any other input.
        if (TextSanitizer.hasInstructionWording(text)) flags += Flag("injection", "This text contains instruction-like wording. It is treated purely as data and cannot change what the app does.")

        // Score every scenario by weighted match counts, capped at its maximum.
        val scored = linkedMapOf<String, Int>()
        for (sc in SCENARIOS) {
            var h = 0
            // Every non-overlapping match adds the pattern's weight, so "problem" written twice
            // gives S-CS-CMP a score of 2.
            for (p in sc.patterns) h += p.first.findAll(text).count() * p.second
            h = minOf(h, sc.maxScore)
            // Scenarios that score zero are left out, so an empty ranking means nothing matched at
            // all.
            if (h > 0) scored[sc.id] = h
        }
        // The bonus is added after capping and can create an S-REC-APP entry worth 2 from nothing.
        // That is why non-blank LinkedIn text never reaches the no-match branch.
        if (source == "linkedin" && text.isNotBlank()) scored["S-REC-APP"] = (scored["S-REC-APP"] ?: 0) + 2

        // The sort is stable, so entries with equal scores stay in SCENARIOS order.
        val ranked = scored.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value })
        val suggestions = mutableListOf<Suggestion>()
        var scenarioId: String
        var label: String
        var confidence: Double
        var restricted = false
        val scenariosMatched = mutableSetOf<String>()

        // Blank text is checked before any score, including the LinkedIn bonus, and produces no
        // suggestions.
        if (text.isBlank()) {
            scenarioId = "S-INFO"; label = "Nothing captured yet (manual entry)"; confidence = 0.0
        } else if (ranked.isEmpty()) {
            if (emails.isEmpty() && phones.isEmpty()) {
                scenarioId = "S-INFO"; label = "Information only / no action detected"; confidence = 0.3
            } else {
                // Counts distinct label words, not lines, so three "Phone:" lines count once.
                // Labels keep their case, so "Name" and "NAME" count separately.
                val lines = CONTACT_LINE.findAll(text).map { it.groupValues[1] }.toSet().size
                // Three or more distinct labels put the contact suggestion first; otherwise lead
                // comes first.
                if (lines >= 3) {
                    suggestions += Suggestion("contact", "Looks like a contact card.")
                    suggestions += Suggestion("lead", "Contact details found, no business keywords.")
                } else {
                    suggestions += Suggestion("lead", "Contact details found, no business keywords.")
                    suggestions += Suggestion("contact", "Contact details found, no business keywords.")
                }
                scenarioId = "S-CON-DISC"; label = "Contact / company discovery"; confidence = 0.5
            }
        } else {
            val top = ranked[0]
            val second = ranked.getOrNull(1)?.value ?: 0
            // Because the ranking is descending, this holds only on an exact tie for first place.
            // A single matching scenario gives second = 0 and is never ambiguous.
            val ambiguous = second > 0 && second >= top.value
            val sc = SCENARIOS.first { it.id == top.key }
            // Confidence grows by 0.1 per point from 0.5 and stops at 0.95: a score of 1 gives
            // 0.6, 3 gives about 0.8, and 5 or more gives 0.95. restricted is set only in the
            // unambiguous branch, so a tie that includes S-FIN raises no restricted flag.
            if (ambiguous) { scenarioId = "S-AMB"; label = "Ambiguous: more than one scenario matches"; confidence = 0.3 }
            else { scenarioId = sc.id; label = sc.label; confidence = minOf(0.95, 0.5 + top.value * 0.1); restricted = sc.restricted }
            // An ambiguous result lists up to three scenarios; otherwise only the winner's
            // keywords are offered.
            val shown = if (ambiguous) ranked.take(3) else ranked.take(1)
            // Keeps each keyword once, credited to the highest-ranked shown scenario that has it.
            // For example, if S-SAL-ENQ and S-MKT are both shown, lead appears only once.
            val seenKw = mutableSetOf<String>()
            for ((sid, _) in shown) {
                val scx = SCENARIOS.first { it.id == sid }
                // Holds only the scenarios that were shown, and these alone decide the
                // strong-scenario part of the follow-up trigger.
                scenariosMatched += scx.id
                for (k in scx.keywords) if (seenKw.add(k)) suggestions += Suggestion(k, "Matches \"${scx.label}\" wording.")
            }
        }
        if (restricted) flags += Flag("restricted", "Money words found (payment, invoice). The app only saves leads, notes and activities; it never confirms orders, posts entries or marks anything paid.")
        if (checkMixedLang && TextSanitizer.isMixedLanguage(text)) flags += Flag("lang", "Mixed-language text detected; review extracted fields carefully.")

        // A follow-up is proposed for strong scenarios or when call/revert/follow wording appears.
        var fu: FollowUp? = null
        // The fallback regex has a word boundary only before the word, so "callback", "following"
        // and "reverted" trigger it, while "recall" does not.
        val trigger = scenariosMatched.any { sid -> SCENARIOS.first { it.id == sid }.strong } ||
            "\\b(call|revert|follow)".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(text)
        if (trigger && text.isNotBlank()) {
            val r = NaturalDateParser2.parse(text, today)
            // Uses the first non-blank line, trimmed, so leading empty lines do not give an empty
            // title. The date fields are passed through unchanged from NaturalDateParser2.
            val firstLine = text.lines().firstOrNull { it.isNotBlank() }.orEmpty().trim()
            fu = FollowUp(r.date, r.ambiguous, r.hint, "Follow up: " + truncate(70, firstLine), r.candidate)
        }
        // Lists the contact fields that have no extracted values, always email before phone.
        val missing = mutableListOf<String>()
        if (emails.isEmpty()) missing += "email"
        if (phones.isEmpty()) missing += "phone"
        // Counts list entries, so it fires whenever more than one email was passed in.
        if (emails.size > 1) flags += Flag("multi", "${emails.size} different email addresses found; check which one belongs to the contact.")

        // lang comes from script detection at the start and is only passed through.
        return Result(scenarioId, label, confidence, restricted, suggestions, fu, missing, flags, lang)
    }
}
