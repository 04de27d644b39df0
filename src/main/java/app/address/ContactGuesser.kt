package app.address

/**
 * Guesses who a captured text is from: the person's name, the company, a profile headline, and
 * the web addresses LeadExtractor picks the website from. Each guess is "" when nothing fits.
 */
object ContactGuesser {

    val urlPattern = Regex("\\b(?:https?://|www\\.)[^\\s<>\"')\\]]+", RegexOption.IGNORE_CASE)

    val socialDomain = Regex(
        "(?:facebook|fb|instagram|linkedin|twitter|x|youtube|youtu|wa|whatsapp|t|telegram|threads|pinterest|google|goo|bit)\\.(?:com|me|be|ly|gl|net)\\b",
        RegexOption.IGNORE_CASE
    )

    val websiteLabel = Regex("(?im)\\b(?:website|web|site|url)[ \\t]*[:\\-][ \\t]*(\\S+)")

    val freeMailDomain = Regex(
        "\\b(?:gmail|googlemail|yahoo|ymail|hotmail|outlook|live|msn|rediffmail|rediff|icloud|me|aol|proton|protonmail|zoho)\\.",
        RegexOption.IGNORE_CASE
    )

    val bareDomain = Regex(
        "(?<![@\\w.\\-])((?:[a-z0-9](?:[a-z0-9\\-]{0,61}[a-z0-9])?\\.)+(?:com|in|net|org|co|io|biz|info|co\\.in|org\\.in|net\\.in))\\b(?![@.]\\w)",
        RegexOption.IGNORE_CASE
    )

    private val nameLabel = Regex("(?im)^[ \\t]*(?:name|contact person|contact name|customer name|client name)[ \\t]*[:\\-][ \\t]*(.{2,60})$")

    private val selfIntro = Regex(
        "\\b(?i:my name is|this is|i am|i'm|myself)\\s+([A-Z][a-zA-Z'.\\-]+(?:\\s+[A-Z][a-zA-Z'.\\-]+){0,3})"
    )

    private val signOff = Regex("(?i)^(?:regards|best regards|kind regards|warm regards|thanks(?: and regards)?|thank you|sincerely|cheers)[ ,.!]*$")

    private val companyLabel = Regex("(?im)^[ \\t]*(?:company|company name|organi[sz]ation|firm|business)[ \\t]*[:\\-][ \\t]*(.{2,80})$")

    private val companySuffix = Regex(
        "\\b(?:pvt\\.?\\s*ltd\\.?|private limited|limited|ltd\\.?|llp|inc\\.?|corp\\.?|corporation|llc|gmbh|co\\.|company|enterprises?|industries|solutions|technologies|traders|trading|exports?|agencies|associates|infotech|systems|group)\\b",
        RegexOption.IGNORE_CASE
    )

    private val fromCompany = Regex("\\b(?:from|at|with)\\s+([A-Z][\\w&.\\-]*(?:\\s+[A-Z&][\\w&.\\-]*){0,4})")

    private val wordOfName = Regex("^[A-Z][a-zA-Z'.\\-]{0,24}$")

    private val statusSuffix = Regex(
        "\\s*(?:online|typing\u2026?|typing\\.\\.\\.|last seen.*|tap here for contact info|click here for contact info)\\s*$",
        RegexOption.IGNORE_CASE
    )

    private val phoneOnly = Regex("^\\+?[\\d\\s\\-()]{7,20}$")

    /** Two to four capitalised words and nothing else, e.g. "Ravi K. Shah". */
    private fun looksLikeName(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        return words.size in 2..4 && words.all { wordOfName.matches(it) } &&
            !companySuffix.containsMatchIn(line) && !line.contains('@')
    }

    /**
     * The writer's name: a "Name:" line first, then a self-introduction, then the line under a
     * sign-off. A profile page (LinkedIn) starts with the name itself. In a chat the writer is
     * in the header, so only the labelled and introduced names count.
     */
    fun personName(text: String, cleaned: String, isChat: Boolean, isLinkedIn: Boolean): String {
        nameLabel.find(cleaned)?.let { return it.groupValues[1].trim().trimEnd('.', ',').take(60) }
        selfIntro.find(cleaned)?.let { match ->
            val name = match.groupValues[1].trim().trimEnd('.')
            if (!companySuffix.containsMatchIn(name)) return name
        }
        val lines = cleaned.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (isLinkedIn) {
            lines.take(3).firstOrNull { looksLikeName(it) }?.let { return it }
        }
        if (!isChat) {
            val at = lines.indexOfLast { signOff.matches(it) }
            if (at >= 0) lines.getOrNull(at + 1)?.takeIf { looksLikeName(it) || wordOfName.matches(it) }?.let { return it }
        }
        return ""
    }

    /**
     * The name a chat header shows, without the presence text under it. A header that is only a
     * phone number is no name unless [allowNumber].
     */
    fun nameFromHeader(header: String, allowNumber: Boolean): String {
        val name = statusSuffix.replace(header.lines().firstOrNull().orEmpty(), "").trim()
        if (!allowNumber && phoneOnly.matches(name)) return ""
        return name
    }

    /** The company: a "Company:" line, a line ending in a company form, or "from <Name>". */
    fun companyName(text: String, cleaned: String): String {
        companyLabel.find(cleaned)?.let { return it.groupValues[1].trim().trimEnd('.', ',').take(80) }
        cleaned.lines().map { it.trim() }
            .firstOrNull { it.length in 3..80 && companySuffix.containsMatchIn(it) && !it.contains('@') && it.count { c -> c == ' ' } <= 7 }
            ?.let { return it.trimEnd('.', ',') }
        fromCompany.find(cleaned)?.let { match ->
            val found = match.groupValues[1].trim()
            if (companySuffix.containsMatchIn(found)) return found
        }
        return ""
    }

    /** A profile headline: the line right under [name], e.g. "Purchase Manager at Acme". */
    fun headline(text: String, name: String): String {
        if (name.isEmpty()) return ""
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val at = lines.indexOfFirst { it.equals(name, ignoreCase = true) }
        if (at < 0) return ""
        val next = lines.getOrNull(at + 1) ?: return ""
        return if (next.length in 4..120 && !next.contains('@') && next.any { it.isLetter() } &&
            !LeadExtractor.isNoiseLine(next)
        ) next else ""
    }
}
