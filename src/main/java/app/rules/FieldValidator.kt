package app.rules

object FieldValidator {
    /**
     * Letters are outside this alphabet, so extensions must be stripped before matching.
     */
    val PHONE_PATTERN = Regex("^[+\\d\\s().\\-/]+$")
    /**
     * Only the shape is checked. Month and day ranges are not, so 9999-99-99 passes.
     */
    val ISO_DATE_PATTERN = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    // A deliberately conservative address check: no whitespace, angle brackets or separators, and
    // a dot after the @ followed by at least two characters. The companion NAME_ADDRESS pattern
    // accepts a quoted or bare display name before a bracketed address ("Name" <addr>) and captures
    // only the address inside the brackets, which is then validated on its own.
    val EMAIL_PATTERN = Regex("^[^\\s@<>,;]+@[^\\s@<>,;]+\\.[^\\s@<>,;.]{2,}$")
    /**
     * Group 1 is the bracketed address. The display name is only required to contain no angle
     * brackets.
     */
    val NAME_ADDRESS_PATTERN = Regex("^(?:\"?[^<>\"]*\"?\\s*)<([^<>\\s]+)>$")

    // Extension suffixes to peel off a phone number before validating the body ("+1 42,000
    // x12345"), so the extension doesn't count towards the number's digits.
    val EXTENSION_PATTERN = Regex("(?i)[\\s,;]*(?:ext\\.?|extension|x|#)\\s*\\d{1,6}$")

    // Accepted formats for a "numeric" field. Evaluated in order against the whitespace-trimmed
    // string; any match wins.
    //   - integers: digits with an optional sign
    //   - a single dot or comma decimal: 17.5 / .5 / 3,14 / 4.
    //   - comma-grouped thousands + dot decimal: 1,234.56
    //   - dot-grouped thousands + comma decimal: 1.234,56
    //   - Indian grouping + dot decimal: 12,34,567.89
    //   - space-grouped thousands: 1 234 / 1 234 567,89
    // Currency, percent and range strings are rejected by anchoring every branch with ^...$
    // and a tightly-bounded alphabet.
    val NUMBER_PATTERNS = listOf(
        // integers: 0 | 5 | -12
        Regex("^[-+]?\\d+$"),
        // a single dot or comma decimal: 17.5, .5, 3,14
        Regex("^[-+]?\\d*[.,]\\d+$"),
        // a trailing dot or comma: 4., 4,
        Regex("^[-+]?\\d+[.,]$"),
        // comma-grouped thousands + dot decimal: 1,234.56
        Regex("^[-+]?\\d{1,3}(,\\d{3})+(\\.\\d+)?$"),
        // dot-grouped thousands + comma decimal: 1.234,56
        Regex("^[-+]?\\d{1,3}(\\.\\d{3})+(,\\d+)?$"),
        // Indian grouping with dot decimal: 12,34,567.89
        Regex("^[-+]?\\d{1,2}(,\\d{2})*,\\d{3}(\\.\\d+)?$"),
        // space-grouped thousands (with optional comma/dot decimal): 1 234, 1 234 567,89
        Regex("^[-+]?\\d{1,3}(\\s\\d{3})+([.,]\\d+)?$"),
    )

    /**
     * Whether [value] is acceptable for an `email`/`from`/`to`-type field,
     * which may hold a comma/semicolon-separated list ("a@x.com, b@y.com") as
     * well as a single address — CC and To frequently list several. Every
     * non-blank segment (trimmed of whitespace) must pass the same validation
     * a single address gets, including the "Name" <addr> / Name <addr>
     * display-name forms. Delimiters inside quotes or angle brackets are
     * skipped so a display name part like "Doe, Jane" doesn't split into
     * bogus segments.
     */
    fun isEmailList(value: String): Boolean {
        val segments = ArrayList<String>()
        val sb = StringBuilder()
        var insideQuotes = false
        var insideAngle = false
        var i = 0
        val len = value.length
        while (i < len) {
            val ch = value[i]
            when {
                ch == '"' -> {
                    insideQuotes = !insideQuotes
                    sb.append(ch)
                }

                // A '<' or '>' inside quotes is plain name text and does not open or close an
                // address.
                ch == '<' && !insideQuotes -> {
                    insideAngle = true
                    sb.append(ch)
                }

                ch == '>' && !insideQuotes -> {
                    insideAngle = false
                    sb.append(ch)
                }

                (ch == ',' || ch == ';') && !insideQuotes && !insideAngle -> {
                    segments.add(sb.toString().trim())
                    sb.setLength(0)
                }

                else -> sb.append(ch)
            }
            i++
        }
        // The last segment is always added, even when empty, and is then filtered out below.
        segments.add(sb.toString().trim())

        // Only empty segments (e.g. a trailing comma) are dropped, never the
        // whole list — an all-blank value still has to fail validation.
        val nonBlank = ArrayList<String>()
        for (s in segments) if (!s.isEmpty()) nonBlank.add(s)
        // A value made only of blanks and separators, such as ", ;", is rejected.
        if (nonBlank.isEmpty()) return false
        return nonBlank.all { segment ->
            if (EMAIL_PATTERN.matches(segment)) return@all true
            // A segment that is not a bare address may still pass in the Name <addr> form.
            val nameMatch = NAME_ADDRESS_PATTERN.matchEntire(segment)
            if (nameMatch == null) return@all false
            val nameGroup = nameMatch.groups[1]?.value
            nameGroup != null && EMAIL_PATTERN.matches(nameGroup)
        }
    }

    /**
     * Whether [value] is an acceptable number for a float/monetary/integer
     * field: a bare integer/decimal (incl. European comma-decimal like 3,14),
     * OR one of the common grouped number formats (see [NUMBER_PATTERNS]).
     * Currency symbols, percent signs and ranges are rejected. A blank value
     * is accepted.
     */
    fun isNumeric(value: String): Boolean {
        val trimmed = value.trim()
        // A blank value passes, so this check alone never makes a field required.
        if (trimmed.isEmpty()) {
            return true
        }
        val patterns = NUMBER_PATTERNS
        // With no patterns configured, every non-blank value is rejected.
        if (patterns.isEmpty()) return false
        // Every pattern means "accept", so order only affects how many are tried. The shape is
        // validated, not parsed, so "1,234" matches both the single-comma decimal and the
        // comma-grouped branches.
        for (pattern in patterns) {
            if (pattern.matches(trimmed)) {
                return true
            }
        }
        return false
    }

    /**
     * Whether [value] is a plausible phone number: a phone-shaped string
     * whose digits fall in a realistic 6–15 count (E.164's 15-digit ceiling
     * plus a generous floor for short local numbers). This rejects a bare `a`,
     * a lone `+`, a short code like `Ext.5`, obvious junk, OR an over-long
     * digit blob. A blank value is accepted.
     */
    fun isPhoneNumber(value: String): Boolean {
        // Java's \d matches only ASCII 0-9 by default, so the patterns see the toAsciiDigits
        // result rather than the raw input.
        val trimmed = TextSanitizer.toAsciiDigits(value.trim())
        if (trimmed.isEmpty()) {
            return true
        }
        // Drop an extension ("ext", "x", "#") before measuring the body; a
        // number is judged by its main digits so "+1 555-123-4567 x200" passes.
        val base = EXTENSION_PATTERN.replace(trimmed, "").trim()
        // Over-long strings are rejected outright.
        if (base.length > 20 || !PHONE_PATTERN.matches(base)) return false
        // A '+' is only valid as a leading international prefix.
        if (base.indexOf('+') > 0) return false
        // For example, "+1 555-123-4567 x200" loses " x200", leaving 15 characters and 11 digits,
        // so it is accepted.
        val digits = base.count { it.isDigit() }
        // Realistic phone length: 6–15 digits (E.164). An over-long blob is not a phone.
        return digits in 6..15
    }
}
