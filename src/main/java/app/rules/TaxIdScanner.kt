package app.rules

import app.address.PhoneExtractor

object TaxIdScanner {

    // ---------- GSTIN ----------

    // GST state codes, jurisdiction of the registration state
    val stateCodes : Map<String, String> = mapOf(
        "01" to "Jammu and Kashmir", "02" to "Himachal Pradesh", "03" to "Punjab",
        "04" to "Chandigarh", "05" to "Uttarakhand", "06" to "Haryana",
        "07" to "Delhi", "08" to "Rajasthan", "09" to "Uttar Pradesh",
        "10" to "Bihar", "11" to "Sikkim", "12" to "Arunachal Pradesh",
        "13" to "Nagaland", "14" to "Manipur", "15" to "Mizoram",
        "16" to "Tripura", "17" to "Meghalaya", "18" to "Assam",
        "19" to "West Bengal", "20" to "Jharkhand", "21" to "Odisha",
        "22" to "Chhattisgarh", "23" to "Madhya Pradesh", "24" to "Gujarat",
        "25" to "Daman and Diu", "26" to "Dadra and Nagar Haveli and Daman and Diu",
        "27" to "Maharashtra", "28" to "Andhra Pradesh (old)", "29" to "Karnataka",
        "30" to "Goa", "31" to "Lakshadweep", "32" to "Kerala",
        "33" to "Tamil Nadu", "34" to "Puducherry", "35" to "Andaman and Nicobar Islands",
        "36" to "Telangana", "37" to "Andhra Pradesh", "38" to "Ladakh",
        "97" to "Other Territory", "99" to "Centre Jurisdiction"
    )

    const val GSTIN_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    val gstinPattern : Regex =
        Regex("^\\d{2}[A-Z]{5}\\d{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")

    // mod-36 check character over the first 14 characters, character i of 15
    // carrying weight 1 + i % 2
    private fun gstinChecksFinal(s : String) : Boolean {
        // Needs 15 characters from GSTIN_ALPHABET, else indexOf gives -1; callers check shape
        // first.
        var sum = 0
        for (i in 0..13) {
            val value = GSTIN_ALPHABET.indexOf(s[i]) * (1 + i % 2)
            // Adds value's base-36 digits: 'Z' at odd i gives 70, adding 1 + 34 = 35.
            sum += value / 36 + value % 36
        }
        // The outer % 36 turns a sum divisible by 36 into '0', not index 36.
        return GSTIN_ALPHABET[(36 - sum % 36) % 36] == s[14]
    }

    fun parseGstin(input : String?) : Gstin {
        // Null becomes empty; spaces and dashes go before matching.
        val text = (input ?: "").uppercase().replace(Regex("[\\s-]"), "")
        val shape = gstinPattern.matches(text)
        // Two digits can pass shape yet be unlisted, leaving state empty.
        val state = if (shape) stateCodes[text.substring(0, 2)] ?: "" else ""
        // Short-circuits so the checksum never indexes text of the wrong shape.
        val checksum = shape && gstinChecksFinal(text)
        val pan = if (shape) text.substring(2, 12) else ""
        return Gstin(text, shape, checksum, state, pan)
    }

    // ---------- PAN ----------

    // Entity type held at the 4th character:
    // AAA <type> A nnnn A
    val panPattern : Regex =
        Regex("^[A-Z]{3}[ABCFGHJLPTK][A-Z]\\d{4}[A-Z]$")

    val panKinds : Map<Char, String> = mapOf(
        'P' to "individual", 'C' to "company", 'H' to "Hindu undivided family",
        'F' to "firm or LLP", 'A' to "association of persons", 'T' to "trust",
        'B' to "body of individuals", 'L' to "local authority",
        'J' to "artificial juridical person", 'G' to "government body",
        'K' to "krish (AOP)"
    )

    fun parsePan(input : String?) : Pan {
        // Only trims, so inner spaces leave the text invalid.
        val text = (input ?: "").uppercase().trim()
        val valid = panPattern.matches(text)
        // Every fourth-character letter panPattern accepts has an entry, so kind is set whenever
        // valid.
        val kind = if (valid) panKinds[text[3]] ?: "" else ""
        return Pan(text, valid, kind)
    }

    // ---------- Identifiers and pincodes inside dictated text ----------

    // A PIN after a "pin code" keyword (English, Hindi or Gujarati), or after a
    // three-letter word and a dash or comma, not followed by a digit or letter.
    val pincodePattern : Regex =
        Regex("""(?:\b(?:pin\s*code|pincode|pin|zip\s*code|zip|postal\s*code|post\s*code)\b|पिन\s*कोड|पिनकोड|પિન\s*કોડ|પિનકોડ)\s*(?:no\.?|number)?\s*[:\-.#]?\s*([1-9]\d{2}\s?\d{3})(?!\d)|([\p{L}\p{M}]{3})\s*[-–,]\s*([1-9]\d{2}\s?\d{3})(?![\d\p{L}])""",
            RegexOption.IGNORE_CASE)

    /**
     * Lookarounds stop matches inside longer letter-digit runs; no checksum is checked here.
     */
    val gstinInTextPattern : Regex =
        Regex("""(?<![A-Z0-9])\d{2}[A-Z]{5}\d{4}[A-Z][0-9A-Z]Z[0-9A-Z](?![A-Z0-9])""")

    val panInTextPattern : Regex =
        Regex("""(?<![A-Z0-9])[A-Z]{3}[ABCFGHJLPTK][A-Z]\d{4}[A-Z](?![A-Z0-9])""")

    // A capitalised word, then a six-digit PIN at the end of the line or
    // before punctuation.
    val nameAndPanPattern : Regex =
        Regex("""(?m)(?<![\p{L}\p{M}])(\p{Lu}[\p{L}\p{M}]{2,})[ \t]+([1-9]\d{5})(?=[ \t]*(?:[.,;)]|$))""")

    val labelStopWords : Set<String> = setOf(
        "order", "invoice", "ref", "reference", "ticket", "bill", "total",
        "amount", "number", "code", "otp", "id", "no"
    )

    val currencyWords : Set<String> = setOf(
        "inr", "usd", "aed", "eur", "gbp", "amt", "pay", "qty", "sum",
        "tot", "net", "mrp", "rs", "cost"
    )

    // The GSTINs, PANs and pincodes found in [text]. GSTINs are blanked out
    // before PANs are searched, so the PAN inside a GSTIN is not reported.
    fun scanText(text : String) : FoundResult {
        // \d here matches only ASCII 0-9, so other digits are converted first.
        val ascii = TextSanitizer.toAsciiDigits(text)
        // Only GSTIN and PAN use this uppercased copy.
        var stripped = ascii.uppercase()

        val gstins = gstinInTextPattern.findAll(stripped).map { it.value }.toList()
        for (value in gstins) {
            // A space, not nothing, so neighbours are not joined into a new match.
            stripped = stripped.replace(value, " ")
        }

        val pans = panInTextPattern.findAll(stripped).map { it.value }.toList()

        // Phone numbers are blanked out before PINs are read, so their digits
        // are not taken for a pincode.
        val phones = PhoneExtractor.extractPhones(ascii)
        var digited = ascii
        for (phone in phones) {
            // Removes a phone only where it appears verbatim.
            digited = digited.replace(phone, " ")
        }

        // Keeps first-seen order and drops repeats; GSTIN and PAN lists keep repeats.
        val pincodes = LinkedHashSet<String>()
        for (m in pincodePattern.findAll(digited)) {
            val anchored = m.groupValues[1]
            val currency = m.groupValues[2]
            // Group 1 is empty on the three-letter-word branch, so "INR - 560001" is skipped.
            if (anchored.isEmpty() && currency.lowercase() in currencyWords) {
                continue
            }
            var pincode = anchored.ifEmpty { m.groupValues[3] }
            pincode = pincode.replace(Regex("\\s"), "")
            if (!Regex("^(\\d)\\1{5}$").matches(pincode)) { // 111111 is a lookalike, not a PIN
                pincodes.add(pincode)
            }
        }

        // A capitalised word then the PIN on the same line. Currency words and
        // labels before the number are skipped, and a pincode already taken is
        // not repeated.
        for (m in nameAndPanPattern.findAll(digited)) {
            if (m.groupValues[1].lowercase() in currencyWords) {
                continue
            }
            // "Order 560001." reads as a label, so the number is not taken.
            if (m.groupValues[1].lowercase() in labelStopWords) {
                continue
            }
            val pincode = m.groupValues[2]
            if (!Regex("^(\\d)\\1{5}$").matches(pincode)) {
                pincodes.add(pincode)
            }
        }

        return FoundResult(gstins, pans, pincodes.distinct())
    }
}
