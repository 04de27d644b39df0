package app.address

import app.rules.TaxIdScanner
import app.rules.TextSanitizer
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * Offline heuristic parser for Indian addresses. It finds street, city, state, PIN and country in free text,
 * and accepts "Address:", "City:" and "State:" labels in English, Gujarati and Hindi.
 * Any field may come back blank.
 */
object AddressParser {

    /** States and union territories of India (title case), used for whole-word state detection. */
    private val STATES = listOf(
        "Andhra Pradesh", "Arunachal Pradesh", "Assam", "Bihar", "Chhattisgarh", "Goa", "Gujarat", "Haryana",
        "Himachal Pradesh", "Jharkhand", "Karnataka", "Kerala", "Madhya Pradesh", "Maharashtra", "Manipur",
        "Meghalaya", "Mizoram", "Nagaland", "Odisha", "Punjab", "Rajasthan", "Sikkim", "Tamil Nadu", "Telangana",
        "Tripura", "Uttar Pradesh", "Uttarakhand", "West Bengal", "Delhi", "Jammu and Kashmir", "Ladakh", "Chandigarh",
        "Puducherry", "Daman and Diu", "Dadra and Nagar Haveli"
    )

    /** Former names, common abbreviations and Gujarati / Hindi spellings (lower case) -> canonical state name. */
    private val STATE_ALIASES = mapOf(
        "orissa" to "Odisha", "uttaranchal" to "Uttarakhand", "pondicherry" to "Puducherry", "new delhi" to "Delhi",
        "j&k" to "Jammu and Kashmir", "ncr" to "Delhi",
        "gj" to "Gujarat", "mh" to "Maharashtra", "rj" to "Rajasthan", "mp" to "Madhya Pradesh",
        "up" to "Uttar Pradesh", "tn" to "Tamil Nadu", "ka" to "Karnataka",
        // Gujarati and Hindi script aliases
        "ગુજરાત" to "Gujarat", "महाराष्ट्र" to "Maharashtra", "राजस्थान" to "Rajasthan", "गुजरात" to "Gujarat"
    )

    /** Major cities / towns -> their state (used both to find the city and to set its state). */
    private val CITY_STATES: Map<String, String> = buildMap {
        // Gujarat
        listOf("Ahmedabad","Surat","Vadodara","Rajkot","Bhavnagar","Jamnagar","Gandhinagar","Junagadh","Anand",
            "Navsari","Valsad","Vapi","Bharuch","Morbi","Mehsana","Palanpur","Nadiad","Bhuj","Porbandar","Amreli",
            "Surendranagar","Godhra","Patan","Himmatnagar","Ankleshwar","Bardoli","Kalol","Gondal","Dahod","Veraval",
            "Botad","Mundra","Gandhidham","Dholka","Sanand","Vyara","Halol","Unjha","Visnagar","Deesa")
            .forEach { put(it, "Gujarat") }
        // Maharashtra
        listOf("Mumbai","Pune","Nashik","Nagpur","Thane","Aurangabad","Solapur","Kolhapur","Navi Mumbai","Amravati",
            "Sangli","Jalgaon","Akola","Latur").forEach { put(it, "Maharashtra") }
        // "New Delhi" stays its own suggestion, since CITY_ALIASES has no entry for it.
        listOf("Delhi","New Delhi").forEach { put(it, "Delhi") }
        listOf("Gurgaon","Gurugram","Faridabad","Panipat","Karnal","Hisar","Rohtak").forEach { put(it, "Haryana") }
        listOf("Noida","Lucknow","Kanpur","Agra","Varanasi","Meerut","Ghaziabad","Allahabad","Prayagraj","Bareilly",
            "Aligarh","Moradabad","Gorakhpur").forEach { put(it, "Uttar Pradesh") }
        listOf("Bengaluru","Bangalore","Mysuru","Mysore","Mangaluru","Hubli","Belgaum","Belagavi")
            .forEach { put(it, "Karnataka") }
        listOf("Chennai","Coimbatore","Madurai","Salem","Tiruchirappalli","Trichy","Tirunelveli","Erode","Vellore")
            .forEach { put(it, "Tamil Nadu") }
        listOf("Hyderabad","Warangal","Secunderabad","Karimnagar").forEach { put(it, "Telangana") }
        listOf("Visakhapatnam","Vijayawada","Guntur","Tirupati","Nellore").forEach { put(it, "Andhra Pradesh") }
        listOf("Kolkata","Howrah","Durgapur","Siliguri","Asansol").forEach { put(it, "West Bengal") }
        listOf("Jaipur","Jodhpur","Udaipur","Kota","Ajmer","Bikaner","Alwar","Bhilwara").forEach { put(it, "Rajasthan") }
        listOf("Indore","Bhopal","Gwalior","Jabalpur","Ujjain").forEach { put(it, "Madhya Pradesh") }
        listOf("Kochi","Cochin","Thiruvananthapuram","Kozhikode","Thrissur").forEach { put(it, "Kerala") }
        listOf("Chandigarh").forEach { put(it, "Chandigarh") }
        listOf("Ludhiana","Amritsar","Jalandhar","Patiala").forEach { put(it, "Punjab") }
        listOf("Patna","Gaya").forEach { put(it, "Bihar") }
        listOf("Ranchi","Jamshedpur","Dhanbad").forEach { put(it, "Jharkhand") }
        listOf("Raipur","Bhilai","Bilaspur").forEach { put(it, "Chhattisgarh") }
        listOf("Bhubaneswar","Cuttack").forEach { put(it, "Odisha") }
        listOf("Dehradun","Haridwar").forEach { put(it, "Uttarakhand") }
        listOf("Panaji","Margao").forEach { put(it, "Goa") }
        listOf("Guwahati").forEach { put(it, "Assam") }

        // Gujarati city names
        put("અમદાવાદ", "Gujarat"); put("સુરત", "Gujarat"); put("વડોદરા", "Gujarat")
        put("રાજકોટ", "Gujarat"); put("ભાવનગર", "Gujarat"); put("જામનગર", "Gujarat")
        // Hindi city names
        put("गांधीनगर", "Gujarat"); put("अहमदाबाद", "Gujarat"); put("सूरत", "Gujarat")
        put("मुंबई", "Maharashtra"); put("पुणे", "Maharashtra"); put("दिल्ली", "Delhi")
    }

    /** Variant city spellings mapped to the canonical city name used as the suggestion. */
    private val CITY_ALIASES = mapOf(
        "Bangalore" to "Bengaluru", "Cochin" to "Kochi", "Mysore" to "Mysuru",
        "Allahabad" to "Prayagraj", "Trichy" to "Tiruchirappalli"
    )

    /** Building / street markers (English, Gujarati, Hindi). */
    private val BUILDING_WORDS = Regex(
        """(?i)\b(?:plot|shop|flat|block|bldg|building|tower|survey|house|sector|phase|gidc|road|rd|street|lane|nagar|society|complex|floor|unit)\b|""" +
        """પ્લોટ|દુકાન|રોડ|સોસાયટી|नगर|रोड|प्लॉट"""
    )

    /** Explicit address label -> the value that follows on the same line. */
    private val ADDRESS_LABEL = Regex(
        """(?im)^[ \t]*(?:full[ \t]+)?(?:site[ \t]+|office[ \t]+|registered[ \t]+|postal[ \t]+|mailing[ \t]+|billing[ \t]+)?(?:address|addr|add|સરનામું|સરનામુ|पता)[ \t]*[:：\-–][ \t]*(.+)$"""
    )

    /** City / town / district / village label -> the value on the same line. */
    private val CITY_LABEL = Regex(
        """(?im)^[ \t]*(?:city|town|location|place|district|dist|village|શહેર|ગામ|જિલ્લો|शहर|गाँव|जिला)[ \t]*[:：\-–][ \t]*([^\n,;|]{2,40})"""
    )

    /** Explicit state label -> the state value on the same line. */
    private val STATE_LABEL = Regex(
        """(?im)^[ \t]*(?:state|રાજ્ય|राज्य)[ \t]*[:：\-–][ \t]*([^\n,;|]{2,40})"""
    )
    private val URL = Regex("""(?i)\b(?:https?://|www\.)\S+""")
    private val TRAILING_PUNCT = Regex("""[\s,;\-–]+$""")
    /**
     * Matches ten digits starting 6-9, split 5+5 at most once, with an optional +91. It also
     * matches a 0-prefixed code followed by 6 to 8 digits. Digit lookarounds keep it from matching
     * inside longer digit runs.
     */
    private val PHONE = Regex("""(?<!\d)(?:\+?91[\s-]?)?[6-9]\d{4}[\s-]?\d{5}(?!\d)|(?<!\d)0\d{2,4}[\s-]?\d{6,8}(?!\d)""")
    /**
     * A period splits only after a digit, or after four letters before a capital. So "Opp. Bank"
     * and "Nr. Station" stay whole. A "!" or "?" always splits.
     */
    private val SENTENCE_END = Regex("""(?<=\d)[.!?]\s+(?=\p{Lu})|(?<=\p{L}{4})[.!?]\s+(?=\p{Lu})|[!?]""")
    private val CONTACT_LABEL = Regex("""(?i)[\s,;:.\-–]*\b(?:mobile|mob|phone|ph|tel|call|contact|whatsapp|email|e-mail|mail|reach|on|at)\b[\s:.\-–]*$""")
    /** Any digit. */
    private val DIGIT = Regex("""\d""")

    /** Conversational phrases that signal the text is a dictated sentence, not an address. */
    private val POLITE_PHRASE = Regex("""(?i)\b(?:please|would like|i want|i need|i am|we are|we would|thank you|thanks|hello|call me|get back|let me know)\b""")

    /** State names matched whole-word in lower-cased text, longest first. */
    private val STATE_PATTERNS = STATES.sortedByDescending { it.length }.map { s ->
        Pair(Regex("""(?<![\p{L}])${Pattern.quote(s.lowercase())}(?![\p{L}])"""), s)
    }
    /** State aliases longer than three characters, matched whole-word. */
    private val ALIAS_PATTERNS = STATE_ALIASES.filterKeys { it.length > 3 }.map { (raw, canon) ->
        Pair(Regex("""(?<![\p{L}])${Pattern.quote(raw)}(?![\p{L}])"""), canon)
    }
    /**
     * Cities matched case-insensitively, longest first: (name, pattern, suggested spelling).
     * A letter or combining mark directly on either side rejects the match.
     */
    private val CITY_ENTRIES = CITY_STATES.keys.sortedByDescending { it.length }.map { city ->
        val escaped = Pattern.quote(city)
        // Indic vowel signs are combining marks, not letters, so \p{M} keeps a city from matching
        // the front of a longer word.
        val pattern = """(?<![\p{L}\p{M}])$escaped(?![\p{L}\p{M}])"""
        Triple(city, Regex(pattern, RegexOption.IGNORE_CASE), CITY_ALIASES[city] ?: city)
    }

    /** Ambiguous city names that need a context word before them, or a PIN / state / "India" after them. */
    private val AMBIGUOUS_CITIES = arrayOf(
        "anand", "gaya", "salem", "patan", "kota", "bilaspur", "amreli", "deesa", "kalol", "godhra", "unjha", "bharuch"
    ).toSet()

    /** Up to two words followed by a commercial suffix, at the start of the text after a place name. */
    private val COMPANY_SUFFIX = Regex(
        """(?i)^(?:[ \t]+[\p{L}&.'-]+){0,2}[ \t]+(?:pvt|private|ltd|limited|llp|inc|corp|corporation|co|company|industries|industry|enterprises?|traders?|trading|textiles?|solutions?|solar|energy|power|engineering|engineers|works|steels?|mills?|exports?|motors|chemicals|group|associates|agro|foods|pharma|infotech|technologies|constructions|builders|jewellers|garments|logistics|hospital|brothers|metals|packaging|tiles|electricals)\b"""
    )

    fun parseAddress(street: String, zipHint: String, exclude: List<String>): Address {
        // 0) Normalize, then blank out URLs and other noise without shifting offsets,
        // so ranges found in the masked text still index into the normalized one.
        val normalized = TextSanitizer.normalize(street.take(20000))
        val text = MaskPatterns.NOISE.replace(URL.replace(normalized) { " ".repeat(it.value.length) }) { " ".repeat(it.value.length) }
        val excludes = exclude.filterTo(ArrayList()) { !it.isBlank() }
        // The scan result is used only when the hint is empty; any non-empty hint wins.
        val zip = zipHint.ifEmpty { TaxIdScanner.scanText(text).pins.firstOrNull().orEmpty() }

        // 1) Street: the value of an explicit address label, else the first line that looks like an address.
        val label = ADDRESS_LABEL.find(text)
        var streetLine = if (label != null) {
            val group = label.groups[1]!!
            // The label value comes from the masked text, but its range is reused on the
            // normalized text. That way cleanStreet sees the real phone numbers, URLs and e-mails
            // at the same offsets. This only holds because masking keeps every length.
            cleanStreet(group.value, normalized.substring(group.range.first, group.range.last + 1))
        } else ""
        // This runs only when no label exists. A label whose value cleaned to "" keeps the street
        // blank rather than guessing a line.
        if (streetLine.isEmpty() && label == null) {
            val candidate = text.lines().map { it.trim() }.firstOrNull { line ->
                line.length in 8..120 && BUILDING_WORDS.containsMatchIn(line) && line.any { it.isDigit() } &&
                    !Regex("""(?i)^(?:near|call|mobile|email|please|invoice|order|ref)\b""").containsMatchIn(line) &&
                    !Regex("""[.!?]\s+\p{Lu}.*[.!?]""").containsMatchIn(line) &&
                    !Regex("""\b\d{10}\b""").containsMatchIn(line)
            }.orEmpty()
            // The trimmed line has no offsets into the normalized text, so it is checked against
            // itself.
            streetLine = cleanStreet(candidate, candidate)
        }

        // 2) City and state labels.
        var city = CITY_LABEL.find(text)?.groupValues?.get(1)?.trim()?.trim('.', ',').orEmpty().take(40)
        var state = STATE_LABEL.find(text)?.groupValues?.get(1)?.let { value ->
            val cleaned = value.trim().trim('.', ',', ';', ':')
            STATE_ALIASES[cleaned.lowercase(Locale.ROOT)]
                ?: STATES.firstOrNull { it.equals(cleaned, ignoreCase = true) }.orEmpty()
        }.orEmpty()
        // A label value with digits or other punctuation is dropped so the known-city search runs,
        // e.g. "City: Ahmedabad 380015".
        if (city.isNotEmpty() && !Regex("""^[\p{L}\p{M} .'-]+$""").matches(city)) city = ""

        // 3) State from the street (or the whole text): full names first, then aliases,
        // skipping hits that are part of a company name.
        if (state.isEmpty()) {
            // Locale.ROOT keeps lower-casing independent of the device locale, which the
            // lower-case patterns rely on.
            val lower = streetLine.ifEmpty { text }.lowercase(Locale.ROOT)
            fun firstState(patterns: List<Pair<Regex, String>>) =
                patterns.firstOrNull { (pat, _) -> pat.findAll(lower).any { !isFollowedByCompany(lower, it.range) } }?.second
            // Only aliases longer than three characters are searched in free text. So "up", "mp",
            // "gj", "ncr" and "j&k" count only as the value of a State label.
            state = firstState(STATE_PATTERNS) ?: firstState(ALIAS_PATTERNS) ?: ""
        }

        // 4) City from the known-city list, then the state of that city.
        if (city.isEmpty()) city = findCity(streetLine.ifEmpty { text }, excludes)
        if (city.isEmpty() && streetLine.isNotEmpty()) city = findCity(text, excludes)
        if (state.isEmpty() && city.isNotEmpty()) {
            // Label cities may differ in case from the keys, so the lookup falls back to a
            // case-insensitive one. A city not in the list leaves the state blank.
            state = CITY_STATES[city]
                ?: CITY_STATES.entries.firstOrNull { it.key.equals(city, ignoreCase = true) }?.value.orEmpty()
        }

        // 5) Cut the PIN, state, city and everything after them from the street.
        val streetOut = if (streetLine.isNotEmpty()) {
            // Each cut also removes everything after its match: "12 MG Road, Ahmedabad, Gujarat
            // 380015" ends as "12 MG Road".
            if (zip.isNotEmpty()) {
                // The zip must be at least three characters long, or substring throws. For
                // "380015" this matches "380015" or "380 015", with an optional "pin:" or "pincode
                // -" before it, and drops everything after.
                val pinPattern = """[\s,\-–]*(?:pin(?:code)?\s*[:\-]?\s*)?""" + zip.substring(0, 3) + """\s?""" + zip.substring(3) + """\b.*$"""
                streetLine = Regex(pinPattern, RegexOption.IGNORE_CASE).replace(streetLine, "")
            }
            if (state.isNotEmpty()) {
                streetLine = Regex("""[\s,\-–]*""" + Pattern.quote(state) + """\b.*$""", RegexOption.IGNORE_CASE)
                    .replace(streetLine, "")
            }
            if (city.isNotEmpty()) {
                val cityNames = (listOf(city) + CITY_ALIASES.filterValues { it.equals(city, ignoreCase = true) }.keys)
                    .joinToString("|") { Pattern.quote(it) }
                streetLine = Regex("""[\s,\-–]*(?<![\p{L}])(?:""" + cityNames + """)(?![\p{L}]).*$""", RegexOption.IGNORE_CASE)
                    .replace(streetLine, "")
            }
            // Collapses spaces and trailing punctuation, caps the street at 100 characters and
            // drops anything under four.
            Regex("""\s{2,}""").replace(TRAILING_PUNCT.replace(streetLine, ""), " ").take(100)
                .let { if (it.length < 4) "" else it }
        } else ""

        // Any found field, or a mention of India, sets the country; no other country is ever
        // returned.
        val country = if (zip.isNotEmpty() || state.isNotEmpty() || city.isNotEmpty() ||
            Regex("""(?i)\bindia\b|ભારત|भारत""").containsMatchIn(text)) "India" else ""

        return Address(streetOut, city, state, zip, country)
    }

    fun findCity(text: String, excludes: ArrayList<String>): String {
        // Longest names come first, so "Navi Mumbai" wins over "Mumbai" and "New Delhi" over
        // "Delhi". The first accepted match is returned in its suggested spelling.
        for ((name, regex, canonical) in CITY_ENTRIES) {
            for (m in regex.findAll(text)) {
                // The line holding the match
                val lineStart = text.lastIndexOf('\n', m.range.first).let { if (it < 0) 0 else it }
                val lineEnd = text.indexOf('\n', m.range.last).let { if (it < 0) text.length else it }
                val line = text.substring(lineStart, lineEnd)
                // Skip a city that is part of an excluded name on the same line
                if (excludes.any { !it.isBlank() && it.contains(m.value, ignoreCase = true) && line.contains(it, ignoreCase = true) }) continue
                if (isFollowedByCompany(text, m.range)) continue
                // Ambiguous names need "in", "at", "near", "dist:" or similar in the 12 characters
                // before, or a six-digit PIN, a state name or "India" at the start of the 24
                // characters after. "Patan, Gujarat" passes; "Mr Anand Shah" does not.
                if (name.lowercase(Locale.ROOT) in AMBIGUOUS_CITIES) {
                    val before = text.substring(max(0, m.range.first - 12), m.range.first).lowercase(Locale.ROOT)
                    val after = text.substring(m.range.last + 1, min(text.length, m.range.last + 25))
                    if (!Regex("""(?:\b(?:in|at|from|near|to|city|location|based in|district|dist)\s*[:\-]?\s*)$""").containsMatchIn(before)) {
                        val pinOrState = Regex(
                            """^\s*[,\-–]?\s*(?:\d{6}|""" + STATES.joinToString("|") { Pattern.quote(it) } + "|India)",
                            RegexOption.IGNORE_CASE
                        )
                        if (!pinOrState.containsMatchIn(after)) continue
                    }
                }
                return canonical
            }
        }
        return ""
    }

    /**
     * Trims a street candidate at the first phone number, sentence break, URL or e-mail word found in
     * [original] and returns it, or "" when it does not look like an address.
     */
    fun cleanStreet(value: String, original: String): String {
        if (value.isBlank()) return ""
        var end = value.length
        PHONE.find(original)?.let { end = min(end, it.range.first) }
        SENTENCE_END.find(original)?.let { end = min(end, it.range.first) }
        URL.find(original)?.let { end = min(end, it.range.first) }
        val at = original.indexOf('@')
        if (at >= 0) {
            val space = original.lastIndexOf(' ', at)
            // Cuts at the last space before '@', so the whole e-mail word goes; an '@' inside the
            // first word leaves nothing.
            end = min(end, if (space < 0) 0 else space)
        }
        // An uncut candidate over 120 characters is rejected.
        if (end == value.length && value.trim().length > 120) return ""
        val truncated = end < value.length
        var result = value.substring(0, end).trim()
        // Only after a cut, one trailing contact word is dropped. For example, "Plot 4, GIDC,
        // Mobile: 98765 43210" becomes "Plot 4, GIDC".
        if (truncated) result = CONTACT_LABEL.replace(result, "").trim().trimEnd(',', ';', '-', '–', ':').trim()
        if (result.length > 120) return ""
        // A cut result needs a digit or a building word to stay. A polite phrase rejects any
        // result, cut or not.
        if ((truncated && !DIGIT.containsMatchIn(result) && !BUILDING_WORDS.containsMatchIn(result)) ||
            POLITE_PHRASE.containsMatchIn(result)) return ""
        // Ten or more words with no digit and no building word read as prose and are dropped.
        return if (result.trim().split(Regex("""\s+""")).size < 10 || DIGIT.containsMatchIn(result) ||
            BUILDING_WORDS.containsMatchIn(result)) result else ""
    }

    /** True when the text right after [range] (same line, up to 40 characters) reads as a company name. */
    fun isFollowedByCompany(text: String, range: IntRange): Boolean {
        // The window is the 40 characters after the match, cut at the line end.
        val after = text.substring(range.last + 1, min(text.length, range.last + 41)).substringBefore('\n')
        return COMPANY_SUFFIX.containsMatchIn(after)
    }

    /** [parseAddress] over a page's text, under the name ContactExtractor2 calls it. */
    fun extractAddress(text: String, pin: String, exclude: List<String>): Address = parseAddress(text, pin, exclude)
}
