package app.assist.state

import app.address.LeadExtractor
import app.address.PhoneExtractor
import app.attachment.ChatHeaderParser
import app.calls.PhoneNumbers
import kotlin.math.min

/**
 * Reads a WhatsApp contact or Business info screen, given as text lines in English,
 * Gujarati or Hindi, into a [Listing].
 */
object BusinessProfileParser {

    // ── Markers of a contact or business info page ──
    private val aboutPattern = Regex(
        "(?i)contact info|business info|about and phone number|" +
            "media,? links,? (?:and|&) docs|view in address book|add to contacts|save to contacts|" +
            "સંપર્ક માહિતી|વ્યવસાયની માહિતી|संपर्क जानकारी|व्यवसाय की जानकारी|^about\$|માહિતી\$",
    )
    private val businessPattern = Regex(
        "(?i)business (?:account|info|profile|details)|official business|view catalog|" +
            "business hours|^category\$|વ્યવસાય|व्यवसाय",
    )

    /** UI chrome that is never a name, category or field value. */
    private val noisePattern = Regex(
        "(?i)^(?:unknown contact|whatsapp|no phone number or e-?mail on this screen\\.?|" +
            "open a chat or a contact and scan again\\.?|contact info|business info|edit|share|" +
            "search|audio|video|pay|message|call|chat|view all|open now|open 24 hours|verified|" +
            "official business account|business account|mute notifications|custom notifications|" +
            "media,? links,? (?:and|&) docs|starred messages|disappearing messages|encryption|" +
            "chat lock|block.*|report.*|add to (?:list|contacts)|save to contacts|view in address book|" +
            "[✓•·<>←‹«⋮:]+|\\d+)\$",
    )

    /** A label line introducing a named value. */
    private val labeledLinePattern = Regex(
        "(?i)^(about|category|business category|address|email|e-mail|website|websites|" +
            "description|business description|phone number|phone|mobile number|mobile|hours|business hours|" +
            "\u0ab5\u0abf\u0ab6\u0ac7|\u0ab5\u0abf\u0ab6\u0ac7\u0aa8\u0ac0 \u0aae\u0abe\u0ab9\u0abf\u0aa4\u0ac0|" +
            "સરનામું|ઈમેલ|के बारे में|पता|ईमेल|વર્ણન|विवरण)\\b[:\\s]*(.*)$",
    )

    /** A six-digit postal code. */
    private val postalCodePattern = Regex("\\b[1-9]\\d{2}\\s?\\d{3}\\b")

    /** A bare website, www-prefixed or on one of the listed domains. */
    private val urlPattern = Regex(
        "(?i)\\b(?:https?://)?(?:www\\.[a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*\\.[a-z]{2,24}|" +
            "[a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*\\.(?:com|in|co\\.in|net|org|biz|info|store|shop|online|co|io))\\b(?:/\\S*)?",
    )

    /** Presence lines shown under a contact's name. */
    private val presencePattern = Regex(
        "(?i)^(?:online|typing.*|last seen.*|tap here for .*|click here for .*|" +
            "ઓનલાઇન|છેલ્લે જોયું.*|ऑनलाइन|अंतिम बार.*)\$",
    )

    /** Words WhatsApp shows in a Business header's own action row. */
    private val actionWords = setOf(
        "call", "audio", "video", "pay", "share", "catalogue", "catalog", "search", "message",
    )

    /** Opening-hours and catalogue lines. */
    private val hoursPattern = Regex(
        "(?i)^(?:open now|open 24 hours?|closed(?: now)?|products|see all|other(?: business)?|" +
            "business hours|(?:mon|tues?|wednes|thurs?|fri|satur|sun)day|opens? at .*|closes? at .*)$",
    )

    private fun String.containsIgnoreCase(part: String): Boolean =
        part.isNotBlank() && contains(part.lowercase())

    // Strips leading whitespace and arrows, then menu glyphs, colons and bullets at either end.
    private fun cleanLine(value: String): String = value.replace(Regex("^[\\s<>←‹«]+"), "")
        .trim().trim('\u22ee', '\ufe19', ':', '\u2022').trim()

    fun isBusinessProfile(lines: List<String>): Boolean {
        // Markers, contact details and action words are looked for only in the first 40 cleaned
        // lines, but the composer and footer checks below read every raw line.
        val contact = lines.take(40).map { cleanLine(it) }
        // A message composer on screen means an open chat, not a profile.
        val messageEntry = lines.any {
            Regex(
                "(?i)type a message|write a message|\u0ab8\u0a82\u0aa6\u0ac7\u0ab6 \u0ab2\u0a96\u0acb|" +
                    "\u0938\u0902\u0926\u0947\u0936 \u0932\u093f\u0916\u0947\u0902",
            ).containsMatchIn(it)
        }
        if (messageEntry) return false
        // A "Message" row among the last lines belongs to a chat screen.
        val footer = lines.filter { it.isNotBlank() }.takeLast(3)
        // The footer is the last three non-blank raw lines, cleaned one by one, so a trailing
        // arrow or bullet does not hide a leading "Message".
        if (footer.any { cleanLine(it).startsWith("Message", ignoreCase = true) }) return false
        // A "Message" row near the top without any info-page marker is chat chrome.
        val head = contact.take(14)
        val chatChrome =
            head.any { it.startsWith("message", ignoreCase = true) } && contact.none { aboutPattern.containsMatchIn(it) }
        if (chatChrome) return false
        // Any info-page marker other than a bare "About" heading.
        if (contact.any {
                // A bare About heading, or the other single-word heading tested here, is not
                // enough by itself; such a page must still pass the phone and action-row test
                // below.
                aboutPattern.containsMatchIn(it) && !it.equals("About", ignoreCase = true) &&
                    it != "\u0aae\u0abe\u0ab9\u0abf\u0aa4\u0ac0"
            }
        ) return true
        val rawJoined = contact.joinToString("\n")
        val rawPhone = contact.any { PhoneExtractor.extractPhones(it).isNotEmpty() || ChatHeaderParser.parsePhone(it) != null }
        val email = LeadExtractor.findEmails(rawJoined).isNotEmpty()
        val url = urlPattern.containsMatchIn(rawJoined)
        // The postal code and the letters may sit on different lines; any line with a letter
        // satisfies the second half.
        val address = postalCodePattern.containsMatchIn(rawJoined) && contact.any { it.any { ch -> ch.isLetter() } }
        val words = contact.flatMap { it.split(Regex("\\s+")) }.map { it.lowercase() }.toSet()
        val actionCount = words.count { it in actionWords }
        // An action bar needs "call", one of share, pay, catalogue or catalog, and either "search"
        // or at least three action words in all.
        val actionBar = "call" in words && ("share" in words || "pay" in words || "catalogue" in words || "catalog" in words) &&
            ("search" in words || actionCount >= 3)
        val hours = contact.any { hoursPattern.matches(it) }
        // Three or more action words with a phone number in the first lines also mark a business page.
        val compactBusinessPhoneRow = actionCount >= 3 && contact.take(6).any { ChatHeaderParser.parsePhone(it) != null }
        // A phone and an action bar alone are not enough; one more detail (e-mail, website, postal
        // address or hours line) is required.
        return (rawPhone && actionBar && (email || url || address || hours)) || compactBusinessPhoneRow
    }

    fun parse(lines: List<String>, own: List<String>): Listing {
        val url = urlPattern
        val address = postalCodePattern
        val bizMarkers = businessPattern
        val presence = presencePattern
        val noise = noisePattern
        val aboutMarker = aboutPattern
        val specialistLine = labeledLinePattern
        // All indexes below point into this filtered list, not into the raw lines.
        val content = lines.filter { !ContactLabels.isUiLabel(it) }.map(::cleanLine).filter { it.isNotEmpty() }
        val business = isBusinessProfile(lines)
        // Business-marked: recognised without an info-page marker, or carrying a business marker.
        val clean = (isBusinessProfile(lines) && content.none { aboutMarker.containsMatchIn(it) }) ||
            content.any { bizMarkers.containsMatchIn(it) }

        // ── 1. the name: first plausible contact-name line ──
        val nameIndex = content.take(12).indexOfFirst { line ->
            val plausible = line.any { it.isLetter() } && line.length in 2..70
            plausible &&
                ContactLabels.isPlausibleContact(line) &&
                !noise.matches(line) &&
                !aboutMarker.containsMatchIn(line) &&
                !specialistLine.matches(line) &&
                !presence.matches(line) &&
                ChatHeaderParser.parsePhone(line) == null &&
                !line.contains('@') &&
                LeadExtractor.findEmails(line).isEmpty()
        }
        // A short second line joins the name when the line after it is a `~` label
        // or an action-row word.
        val name = if (nameIndex >= 0) {
            val surname = content.getOrNull(nameIndex + 1)
            val runtime = content.getOrNull(nameIndex + 2)
            if (
                surname != null &&
                surname.length in 2..24 &&
                surname.any { it.isLetter() } &&
                !noise.matches(surname) &&
                !specialistLine.matches(surname) &&
                !presence.matches(surname) &&
                ChatHeaderParser.parsePhone(surname) == null &&
                !surname.startsWith("~") &&
                runtime != null &&
                (runtime.startsWith("~") || runtime.lowercase() in actionWords)
            ) "${content[nameIndex]} $surname" else content[nameIndex]
        } else ""

        // ── 2. contact numbers below the name, up to the first labelled or About line ──
        val contacts = mutableListOf<String>()
        fun add(candidate: String) {
            // ChatHeaderParser's display shapes win; PhoneExtractor is only a fallback, and a
            // candidate with neither is dropped.
            val phone = ChatHeaderParser.parsePhone(candidate) ?: PhoneExtractor.extractPhones(candidate).firstOrNull() ?: return
            // Numbers on the own list never enter the contacts.
            if (BlockList.isBlockedNumber(phone, own)) return
            // Duplicates are judged on the last ten characters of the normalised form, so the
            // first spelling seen is the one kept.
            if (contacts.none { PhoneNumbers.normalizeNumber(it).takeLast(10) == PhoneNumbers.normalizeNumber(phone).takeLast(10) }) {
                contacts.add(phone)
            }
        }

        val scanStart = if (nameIndex < 0) 0 else nameIndex + 1
        // Business-marked pages get a 22-line window after the name and others 8; with the name at
        // index 2 the scan covers indexes 3 to 24, or fewer if the list is shorter.
        val scanEnd = min(content.size, scanStart + if (clean) 22 else 8)
        for (i in scanStart until scanEnd) {
            val line = content[i]
            if (specialistLine.find(line) != null || aboutMarker.containsMatchIn(line)) break
            val phone = ChatHeaderParser.parsePhone(line)
            if (phone != null) add(phone) else {
                // A bare phone that ChatHeaderParser's display shapes miss.
                val digits = line.count { it.isDigit() }
                // At least five digits, a line that is not just a postal code, and no '@', so a
                // PIN or an e-mail line is not read as a phone.
                if (digits >= 5 &&
                    !address.matches(line) &&
                    !line.contains('@')
                ) PhoneExtractor.extractPhones(line).firstOrNull()?.let { add(it) }
            }
        }

        // ── 3. labelled fields: "Label: value" then its continuation lines ──
        var about = ""
        var category = ""
        val addresses = mutableListOf<String>()
        val emails = mutableListOf<String>()
        val urls = mutableListOf<String>()
        var description = ""

        var i = 0
        while (i < content.size) {
            val match = specialistLine.find(content[i])
            if (match == null) {
                i++
                continue
            }
            val key = match.groupValues[1].lowercase()
            val value = match.groupValues[2].trim()
            val aboutKey = key == "about" || key == "\u0ab5\u0abf\u0ab6\u0ac7" ||
                key == "\u0ab5\u0abf\u0ab6\u0ac7\u0aa8\u0ac0 \u0aae\u0abe\u0ab9\u0abf\u0aa4\u0ac0" || key == "के बारे में"
            val addressKey = key.startsWith("addr") || key == "સરનામું" || key == "पता"
            val emailKey = key.contains("mail") || key == "ઈમેલ" || key == "ईमेल"
            val descriptionKey = key.contains("description") || key == "વર્ણન" || key == "विवरण"

            val values = mutableListOf<String>()
            // An empty inline value means the value sits on the following lines.
            if (value.isNotEmpty()) values.add(value)
            val consumed = i + 1
            var last = consumed
            // At most four pieces are collected. Lines after the label are read only when the
            // label had no inline value, or for addresses; a label, noise or info-page marker ends
            // the run.
            while (values.size < 4 &&
                last < content.size &&
                specialistLine.find(content[last]) == null &&
                !noise.matches(content[last]) &&
                !aboutMarker.containsMatchIn(content[last]) &&
                (value.isEmpty() || addressKey)
            ) {
                // For example "Address: 12 MG Road" followed by "Ahmedabad 380001" gives "12 MG
                // Road, Ahmedabad 380001".
                values.add(content[last])
                last++
                // Only addresses and descriptions run on past one continuation line.
                if (!addressKey && !descriptionKey) break
            }
            val full = values.joinToString(", ").trim()

            if (aboutKey) {
                // About text is kept only when it is not a phone number.
                if (about.isEmpty() && full.isNotBlank() && ChatHeaderParser.parsePhone(full) == null) about = full
            } else if (key.contains("categor")) {
                // For category, address and description, the first label seen wins and later ones
                // are ignored.
                if (category.isEmpty()) category = full
            } else if (addressKey) {
                if (addresses.isEmpty() && full.isNotBlank()) addresses.add(full)
            } else if (emailKey) {
                for (mail in LeadExtractor.findEmails(full)) if (mail !in emails) emails.add(mail)
            } else if (key.startsWith("web")) {
                // Only the first website in the field is taken.
                url.find(full)?.value?.let { link -> if (link !in urls) urls.add(link) }
            } else if (descriptionKey) {
                if (description.isEmpty()) description = full
            } else if (key.startsWith("phone") || key.startsWith("mobile")) {
                // Phone-labelled values go through the same own-number and duplicate filter as the
                // numbers under the name.
                for (entry in values) add(entry)
            }
            // Lines consumed as values are skipped, so they are never read again as labels.
            i = maxOf(consumed, last)
        }

        // ── 4. loose email / website lines not tied to a label ──
        for (line in content) {
            for (mail in LeadExtractor.findEmails(line)) if (mail !in emails) emails.add(mail)
        }
        for (line in content) {
            if (line.contains('@')) continue
            val bare = url.find(line)?.value ?: continue
            if (urls.any { it.startsWith(bare, ignoreCase = true) }) continue
            // A domain that only repeats an e-mail address's domain is not a website.
            if (emails.any { it.endsWith(bare.lowercase()) }) continue
            urls.add(bare)
        }

        // ── 5. unlabelled address: a postal-coded line with real letters ──
        if (addresses.isEmpty()) {
            // The fallback address is the first line that has a postal code and letters, is 12 to
            // 160 characters long and does not parse as a phone.
            content.firstOrNull { line ->
                address.containsMatchIn(line) &&
                    line.any { it.isLetter() } &&
                    line.length in 12..160 &&
                    ChatHeaderParser.parsePhone(line) == null
            }?.let { addresses.add(it) }
        }

        // ── 6. unlabelled category: the first short title-like line after the name ──
        if (category.isEmpty() && clean && nameIndex >= 0) {
            // Only on business-marked pages with a name: the first of the next 14 lines with 3 to
            // 60 characters, at most seven words, and no digit, '@' or ':'.
            category = content.drop(nameIndex + if (name != content[nameIndex]) 2 else 1).take(14).firstOrNull { line ->
                line.length in 3..60 &&
                    line.split(' ').size <= 7 &&
                    !line.contains(':') &&
                    line.none { it.isDigit() || it == '@' } &&
                    !noise.matches(line) &&
                    !aboutMarker.containsMatchIn(line) &&
                    !bizMarkers.containsMatchIn(line) &&
                    !specialistLine.matches(line) &&
                    !presence.matches(line)
            } ?: ""
        }

        // The shown code stores at most one address, so this gives that address or an empty
        // string.
        return Listing(
            business,
            clean,
            name,
            contacts,
            about,
            category,
            addresses.joinToString(", "),
            emails,
            urls,
            description,
        )
    }
}
