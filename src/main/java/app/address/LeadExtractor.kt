/*
 * Turns a block of captured text, such as a chat screen, a mail or a profile page, into one
 * Extraction record for a lead, task or event. extract is the entry point: it cleans and caps the
 * text, hides card numbers, works out whether the text is a chat, and drops chat UI lines one by
 * one. It then derives the name, company, contacts, subject, scenario, title, follow-up, warnings,
 * website, date and time, tax ids, amount and address, mostly by calling helpers in other
 * packages. buildTitle, findEmails, isNoiseLine, stripQuotedReply and the two time helpers all
 * serve extract. suggestedStart works later, on a finished Extraction, to pick an event start. The
 * compiled patterns are shared by all calls, and recordTypes is the only mutable state.
 */
package app.address

import app.assist.state.BlockList
import app.calendar.EventUtils
import app.rules.AmountParser
import app.rules.NaturalDateParser2
import app.rules.ScenarioClassifier
import app.rules.TaxIdScanner
import app.rules.TextSanitizer
import app.velmelor.truncate
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

object LeadExtractor {

    /**
     * Volatile, so a set assigned on one thread is seen by extract running on another. Suggested
     * types outside this set are dropped, but extract still returns "lead" when nothing else is
     * left, even if "lead" has been removed from the set.
     */
    @Volatile
    var recordTypes: Set<String> =
        setOf("lead", "contact", "applicant", "task", "ticket", "activity", "meeting", "note")

    /**
     * Shared with EventUtils. findEmails uses it to find addresses, the website search uses it to
     * blank them out, and buildTitle uses it to strip them from candidate sentences.
     */
    val email: Regex = EventUtils.emailFindPattern

    val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "svg", "", "bmp")

    val linkPattern = Regex("", RegexOption.IGNORE_CASE)

    val textFlagPattern = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Tested against "$pkg $appLabel", and a hit makes extract treat the text as a chat.
     */
    val messagingAppPattern =
        Regex("whatsapp|telegram|messaging|mms|signal|viber|instagram|facebook|messenger", RegexOption.IGNORE_CASE)

    /**
     * Tested against "$pkg $appLabel". Because the label comes last, the \.gm$ branch can only
     * match at the end of a non-empty label.
     */
    val mailAppPattern = Regex("gmail|\\.gm$|outlook|mail|k9|proton|yahoo|spark", RegexOption.IGNORE_CASE)

    /**
     * Either a code keyword followed within 40 characters by a 4 to 8 digit number, or such a
     * number followed within 30 characters by "is your otp/code". For example, "OTP for login:
     * 482913" matches. A hit only adds a warning; nothing is removed from the text.
     */
    val oneTimeCodePattern = Regex(
        "\\b(?:otp|one[- ]time (?:password|code)|verification code|cvv|cvc|mpin|upi pin|atm pin|password|passcode)\\b[^\\n]{0,40}?\\b\\d{4,8}\\b|\\b\\d{4,8}\\b[^\\n]{0,30}?\\b(?:is your (?:otp|code|verification code))",
        RegexOption.IGNORE_CASE
    )

    val metaLinePattern = Regex("", RegexOption.IGNORE_CASE)

    val footerLinePattern = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Removes an opening greeting from a title candidate. For example, "Dear team, please quote"
     * becomes "please quote".
     */
    val greetingPattern = Regex("^(?:hi|hello|dear\\s+\\w+)[\\s,]+", RegexOption.IGNORE_CASE)

    val requestPattern = Regex("", RegexOption.IGNORE_CASE)

    /**
     * A known field label at the start of a line, followed by a colon, hyphen or en dash.
     * isNoiseLine treats such lines as noise, so "Phone: ..." never becomes a subject or title.
     */
    val fieldLabelPattern = Regex(
        "^(?:phone|mobile|mob|tel|telephone|email|e-mail|mail|name|address|date|time|from|to|cc|bcc|website|web|company|city|pin|gst|gstin|pan|contact|customer|client)\\b\\s*[:\\-\u2013]",
        RegexOption.IGNORE_CASE
    )

    val subjectPattern = Regex("")

    /**
     * Group 1 is the event title of a calendar invitation line, without the "@ when" tail that may
     * follow it. For example, "Invitation: Budget review @ Mon 3pm" yields "Budget review". It is
     * used as the subject only when subjectPattern finds nothing.
     */
    val invitationPattern =
        Regex("(?im)^[ \\t]*(?:updated[ \\t]+)?invitation(?:[ \\t]+from[ \\t]+[^:\\n]{1,40})?[ \\t]*:[ \\t]*(.{3,160}?)(?:[ \\t]+@[ \\t].*)?$")

    /**
     * Group 1 is the document kind and group 2 is its reference, and the lookahead demands a digit
     * somewhere in the reference. For example, "Invoice No: INV-2041" gives "Invoice" and
     * "INV-2041". With (?i), lowercase references match too.
     */
    val documentNumberPattern =
        Regex("(?im)\\b(tax invoice|proforma invoice|invoice|quotation|quote|purchase order|po|bill|receipt|challan|delivery note)\\b[ \\t]*(?:no\\.?|number|#)?[ \\t]*[:\\-]?[ \\t]*((?=[A-Z0-9/\\-]{0,24}\\d)[A-Z0-9][A-Z0-9/\\-]{2,24})\\b")

    val subjectPrefixPattern = Regex("", RegexOption.IGNORE_CASE)

    val abbreviationPattern = Regex("", RegexOption.IGNORE_CASE)

    val numberDotPattern = Regex("")

    val domainDotPattern = Regex("")

    val shortNoisePattern = Regex("")

    val mediumNoisePattern = Regex("")

    /**
     * Marks lines from profile pages: a connection degree at the end of a line, connection or
     * follower counts, "contact info", "connect ... more" and "open to work".
     */
    val profileNoisePattern = Regex(
        "(?:\\b(?:1st|2nd|3rd\\+?)\\s*$|\\bconnections?\\b|\\bfollowers\\b|contact info|\\bconnect\\b.*\\bmore\\b|open to work)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Whole-line boilerplate from meeting invites, mail footers and app chrome, plus any line that
     * starts with a back arrow or an angle quote.
     */
    val boilerplatePattern = Regex(
        "^(?:join (?:with|the|on|zoom|google|microsoft|teams)\\b.*|joining info.*|meeting id.*|passcode.*|dial[- ]in.*|click here.*|see all guest.*|view all guest.*|more details.*|going\\?.*|reply for .*|invitation from google calendar.*|you are receiving this.*|unsubscribe.*|sent from my .*|get outlook for .*|download the app.*|[\u2190<\u2039\u00ab].*)$",
        RegexOption.IGNORE_CASE
    )

    val inlineNoisePattern = Regex("")

    val namedLinePattern = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Captures 4 to 120 characters after a labelled requirement line such as "Looking for: steel
     * pipes". The result feeds the title and is excluded from buildTitle's candidate sentences.
     */
    val requirementLinePattern =
        Regex("(?im)^[ \\t]*(?:requirement|enquiry|inquiry|product|looking for|query|item|service|details? of requirement)[ \\t]*[:\uff1a\\-\u2013][ \\t]*(.{4,120})$")

    const val obfuscatedSeparator = ""

    val morningContext = Regex("", RegexOption.IGNORE_CASE)

    val afternoonContext = Regex("", RegexOption.IGNORE_CASE)

    val eveningContext = Regex("", RegexOption.IGNORE_CASE)

    val nightContext = Regex("", RegexOption.IGNORE_CASE)

    val bareHourPattern = Regex("", RegexOption.IGNORE_CASE)

    val datePrefixPattern = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Matched against package, label and source URL together. If it does not match,
     * linkedInProfilePattern is tried on the text itself.
     */
    val linkedInPattern = Regex("linkedin", RegexOption.IGNORE_CASE)

    /**
     * Profile markers in the text: a count of 1 to 7 digits before "connections" or "followers"
     * (the lookbehind keeps the count from starting in the middle of a longer number), a bullet
     * before a connection degree, or "open to work".
     */
    val linkedInProfilePattern = Regex(
        "(?<!\\d)\\d{1,7}\\+?\\s+(?:connections|followers)|[\u00b7\u2022]\\s*(?:1st|2nd|3rd\\+?)\\b|open to work",
        RegexOption.IGNORE_CASE
    )

    val genericHeaderPattern = Regex("")

    /** [recordTypes] as it stands when Java code reads it (LoginRequest). */
    @JvmField val fieldNames: Set<String> = recordTypes

    /**
     * Exposed to Java as parse. header is used only as a fallback name for chats and as an
     * excluded phrase for titles and addresses. forceChat skips the package test for chat
     * handling.
     */
    @JvmStatic @JvmName("parse")
    fun extract(
        rawText: String,
        header: String = "",
        appLabel: String = "",
        pkg: String = "",
        sourceUrl: String = "",
        forceChat: Boolean = false
    ): Extraction {
        // Removes invisible characters and turns CRLF or a lone CR into LF, and no-break spaces
        // into plain spaces. This lets the line-based patterns below see uniform lines.
        val spaced = Regex("\r\n?").replace(TextSanitizer.invisibleChars.replace(rawText, ""), "\n")
            .replace('\u00a0', ' ')
            .replace('\u202f', ' ')
        var collapsed = Regex("").replace(TextSanitizer.strippedChars.replace(spaced, ""), "\n\n\n")
        if (collapsed.length > Int.MAX_VALUE) {
            collapsed = collapsed.substring(0, Int.MAX_VALUE)
        }
        // The truncation flag is taken before the cut at 20000 characters so that a warning can
        // report it.
        val truncated = collapsed.length > 20000
        val limited = collapsed.take(20000)
        var cardRedacted = false
        // Card numbers are replaced before any other helper reads the text. The lambda records
        // that at least one replacement happened.
        val redacted = TextSanitizer.cardNumber.replace(limited) {
            cardRedacted = true
            "[REDACTED-CARD]"
        }
        val injection = TextSanitizer.hasInstructionWording(redacted)
        val mixedLanguage = TextSanitizer.isMixedLanguage(redacted)
        val script = TextSanitizer.detectScript(redacted)
        // Measured after redaction, so the placeholder text counts toward the 5000 limit.
        val longText = redacted.length > 5000
        val trimmed = redacted.trim()
        val isChat = forceChat || messagingAppPattern.containsMatchIn("$pkg $appLabel")
        val isMailApp = mailAppPattern.containsMatchIn("$pkg $appLabel")
        val isLinkedIn = linkedInPattern.containsMatchIn("$pkg $appLabel $sourceUrl") ||
            linkedInProfilePattern.containsMatchIn(trimmed)

        val normalized = TextSanitizer.normalize(trimmed)

        // Chat layout: messaging app, or at least two lines carrying a message timestamp
        val looksLikeChat = if (!isChat) {
            var lines = normalized.lines().dropWhile { it.isBlank() }
            val first = lines.firstOrNull()
            if (first != null && ChatNoise.timestampLine.matches(first)) {
                lines = lines.drop(1)
            }
            val stamped = lines.count { line ->
                if (ChatNoise.timestampLine.matches(line)) {
                    true
                } else {
                    val match = ChatNoise.trailingTime.find(line)
                    match != null &&
                        !ChatNoise.nonMessagePrefix.containsMatchIn(line.substring(0, match.range.first))
                }
            }
            stamped >= 2
        } else {
            true
        }

        // Blank lines are kept as "" so paragraph breaks survive. lineNumber counts only non-blank
        // lines. A return@run drops the current line, but previousLine is still updated.
        val keptLines = ArrayList<String>()
        var previousLine = ""
        var lineNumber = 0
        for (rawLine in normalized.replace("\r", "").lines()) {
            val line = rawLine.trimEnd()
            if (line.isBlank()) {
                keptLines.add("")
                continue
            }
            lineNumber++
            run {
                // Lines matching chat UI noise are dropped outright.
                if (ChatNoise.uiNoise.containsMatchIn(line)) return@run
                val trimmedLine = line.trim()
                // A time-only line is short, has a digit, and has no letters left once its time
                // tokens are removed.
                val timeOnly = trimmedLine.length <= 60 &&
                    trimmedLine.any { it.isDigit() } &&
                    Regex("", RegexOption.IGNORE_CASE).containsMatchIn(trimmedLine) &&
                    ChatNoise.timeToken.replace(trimmedLine, " ").none { it.isLetter() }
                // In mail apps, time-only lines are always dropped. Elsewhere they are dropped
                // only when they are relative ("2 min ago") or follow a day header.
                if (timeOnly) {
                    if (isMailApp) return@run
                    if (Regex("\\bago\\b", RegexOption.IGNORE_CASE).containsMatchIn(line) ||
                        ChatNoise.dayHeader.matches(previousLine)
                    ) return@run
                }
                val parts = Regex("").split(line.trim())
                // A line made of several parts, where every part is a sender or system line, is
                // dropped.
                if (parts.size > 1 && parts.all {
                        ChatNoise.senderLine.matches(it.trim()) || ChatNoise.systemLine.matches(it.trim())
                    }
                ) return@run
                val keep = (!ChatNoise.senderLine.matches(line.trim()) || lineNumber > 4) &&
                    (!ChatNoise.systemLine.matches(line) ||
                        (!looksLikeChat && lineNumber > 6 && !ChatNoise.strongSystemLine.matches(line))) &&
                    (!ChatNoise.timestampLine.matches(line) || (!looksLikeChat && lineNumber > 2))
                if (keep) {
                    var content = line
                    // In a chat, a trailing message time is cut off, but not when the text before
                    // it is a status or non-message prefix. For example, "See you tomorrow 10:42"
                    // keeps "See you tomorrow" when trailingTime matches the time.
                    if (looksLikeChat) {
                        val match = ChatNoise.trailingTime.find(line)
                        if (match != null) {
                            val prefix = line.substring(0, match.range.first)
                            if (!ChatNoise.statusPrefix.containsMatchIn(prefix) &&
                                !ChatNoise.nonMessagePrefix.containsMatchIn(prefix)
                            ) {
                                content = prefix.trimEnd()
                            }
                        }
                    }
                    // A line left blank after the cut is skipped, not stored as a paragraph break.
                    if (!content.isBlank()) {
                        keptLines.add(content)
                    }
                }
            }
            previousLine = line
        }

        val joined = keptLines.joinToString("\n")
        // Quoted reply lines are removed after joining, so they are removed from the kept lines
        // only.
        val text = stripQuotedReply(Regex("").replace(joined, "\n\n").trim())
        // The noise-cleaned copy is used only for guessing names. All other fields read text.
        val cleaned = ChatNoise.clean(text)
        var name = ContactGuesser.personName(text, cleaned, isChat, isLinkedIn)
        // Falls back to the chat header only for chats whose header is not generic, capped at 40
        // characters.
        if (name.isEmpty() && header.isNotEmpty() && isChat && !genericHeaderPattern.matches(header)) {
            name = ContactGuesser.nameFromHeader(header, false).take(40)
        }
        val companyText = text.lines().filter { line ->
            !(line.trimStart().startsWith("") || line.trimStart().startsWith(""))
        }.joinToString("\n")
        val company = ContactGuesser.companyName(companyText, ChatNoise.clean(companyText))
        val emails = findEmails(text)
        // Found numbers are checked against BlockList with an empty extra list, and blocked ones
        // are dropped.
        val phones = PhoneExtractor.extractPhones(text).filter { !BlockList.isBlockedNumber(it, emptyList()) }
        val links = linkPattern.findAll(text).map { it.value }.distinct().toList()
        // The display name falls back from person name, to company, to the first phone, to "".
        var displayName = name.ifEmpty { company }
        if (displayName.isEmpty()) {
            displayName = phones.firstOrNull() ?: ""
        }
        val headline = ContactGuesser.headline(text, name)

        val subjectMatch = subjectPattern.find(text)
        // The subject line's text has its prefix removed and is capped at 160 characters. Without
        // a subject line, an invitation title is used.
        var subject = if (subjectMatch != null) {
            subjectPrefixPattern.replace(subjectMatch.groupValues[1], "").trim().take(160)
        } else {
            invitationPattern.find(text)?.let { it.groupValues[1].trim().take(160) } ?: ""
        }
        if (subject.isEmpty()) {
            // Mail-app fallback: the first of the first three non-empty lines that is 8 to 160
            // characters long, has at least two spaces, has no '@' and is not a meta or noise
            // line.
            subject = if (isMailApp) {
                text.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .take(3)
                    .firstOrNull { candidate ->
                        candidate.length in 8..160 &&
                            candidate.count { it == ' ' } >= 2 &&
                            !metaLinePattern.matches(candidate) &&
                            !candidate.contains('@') &&
                            !isNoiseLine(candidate)
                    } ?: ""
            } else {
                ""
            }
        }

        // Today's date is passed to the classifier, and "linkedin" is passed as a source hint when
        // the text is a LinkedIn page.
        val classification = ScenarioClassifier.classify(
            text, emails, ArrayList(phones), isChat, LocalDate.now(), if (isLinkedIn) "linkedin" else ""
        )
        val hasContact = !(emails.isEmpty() && phones.isEmpty())
        // Keeps the classifier's order, drops types outside recordTypes, and removes duplicates.
        val types = classification.suggestions
            .map { it.type }
            .filter { recordTypes.contains(it) }
            .distinct()
            .toMutableList()
        // Contact details add "lead" only when "lead" is enabled and the classification is not
        // restricted.
        if (hasContact && !types.contains("lead") && recordTypes.contains("lead") && !classification.restricted) {
            types.add("lead")
        }
        // The list is never empty: "lead" is the final default.
        if (types.isEmpty()) {
            types.add("lead")
        }
        // Empty when there are no suggestions. Known scenario ids get fixed phrases, and any other
        // id uses its label in lowercase.
        val reason = if (classification.suggestions.isEmpty()) {
            ""
        } else {
            when (classification.id) {
                "S-REC-APP" -> "looks like a job application"
                "S-SAL-ENQ" -> "looks like a sales enquiry"
                "S-SAL-FUP" -> "asks for a follow-up"
                "S-FIN" -> "mentions money matters"
                "S-MTG" -> "mentions a meeting"
                "S-REM" -> "asks for a follow-up"
                "S-TSK" -> "reads like a task"
                "S-CON-DISC" -> "has contact details"
                "S-CS-CMP" -> "reads like a support issue"
                else -> classification.label.lowercase(Locale.ROOT)
            }
        }

        val dateHint = NaturalDateParser2.parse(text, LocalDate.now())
        val taxIds = TaxIdScanner.scanText(text)
        // Takes the first GSTIN whose shape, checksum and state code all pass. Otherwise it is "".
        val gstin = taxIds.gstins
            .map { TaxIdScanner.parseGstin(it) }
            .firstOrNull { it.shape && it.checksum && it.state.isNotEmpty() }
            ?.value ?: ""
        val parsedAmounts = AmountParser.extractAmounts(text)
        // An amount is kept only when exactly one was found and the parser did not mark the
        // amounts as ambiguous.
        val amount = parsedAmounts.amounts.singleOrNull()?.takeUnless { parsedAmounts.ambiguous }

        val documentNumber = documentNumberPattern.find(text)?.groupValues?.get(2) ?: ""
        // Builds a title such as "Invoice INV-2041 - <display name>". Only the first letter of the
        // kind is capitalised, so "tax invoice" becomes "Tax invoice".
        val documentTitle = documentNumberPattern.find(text)?.let { match ->
            val kind = match.groupValues[1].replaceFirstChar { it.uppercase() }
            kind + " " + match.groupValues[2] + (displayName.takeIf { it.isNotEmpty() }?.let { " - $it" } ?: "")
        } ?: ""
        // The requirement is trimmed, loses trailing dots and commas, and is capped at 100
        // characters.
        val requirement = requirementLinePattern.find(text)
            ?.groupValues?.get(1)
            ?.trim()
            ?.trimEnd('.', ',')
            ?.take(100) ?: ""

        // Always computed, because the branches below compare it with the document title. Name,
        // company, header and requirement are stripped from its sentences.
        val builtTitle = buildTitle(text, displayName, classification.id, setOf(name, company, header, requirement))
        // Starts as "name - company". The subject overrides it. Next, depending on the scenario
        // id, come the requirement with the name, then the document title, a LinkedIn name with
        // headline, an application title, or the built sentence.
        var title = listOf(name, company).filter { it.isNotEmpty() }.joinToString(" - ")
        if (subject.isNotEmpty()) {
            title = subject
        } else if (requirement.isNotEmpty() && classification.id != "") {
            title = requirement + (name.takeIf { it.isNotEmpty() }?.let { " - $it" } ?: "")
        } else if (classification.id != "" || title.isEmpty()) {
            title = if (documentTitle.isNotEmpty() &&
                (classification.id == "" || builtTitle.length < 12 || builtTitle.contains(documentNumber))
            ) {
                documentTitle
            } else if (isLinkedIn && name.isNotEmpty()) {
                name + (headline.ifEmpty { company }.takeIf { it.isNotEmpty() }?.let { " - $it" } ?: "")
            } else if (classification.id == "S-REC-APP" && name.isNotEmpty()) {
                "Application - $name"
            } else {
                builtTitle
            }
        }

        // The summary is "Follow up: " plus the title passed through truncate with 70. Without a
        // title, the first non-blank line is used.
        val followUp = classification.followUp?.let { found ->
            val base = if (title.isEmpty()) {
                text.lines().firstOrNull { !it.isBlank() } ?: ""
            } else {
                title
            }
            found.copy(summary = "Follow up: " + truncate(70, base))
        }

        // Warnings keep a fixed order. Text over 20000 characters reports only the truncation, not
        // the 5000-character description limit.
        val warnings = ArrayList<String>()
        warnings.addAll(buildList {
            if (cardRedacted) add("A card number was hidden ([REDACTED-CARD]).")
            if (injection) {
                add("This text contains instruction-like wording. It is treated purely as data and cannot change what the app does.")
            }
            if (mixedLanguage) add("Mixed-language text detected; review extracted fields carefully.")
            if (truncated) {
                add("The text was longer than 20000 characters; the rest was left out.")
            } else if (longText) {
                add("Only the first 5000 characters go into the record description.")
            }
        })
        // Of the classifier flags, only the restricted and multi-scenario messages reach the
        // warnings.
        classification.flags
            .filter { it.id == "restricted" || it.id == "multi" }
            .forEach { warnings.add(it.message) }
        if (isChat && mixedLanguage &&
            !warnings.contains("Mixed-language text detected; review extracted fields carefully.")
        ) {
            warnings.add("Mixed-language text detected; review extracted fields carefully.")
        }
        // Adds a warning only; the code stays in the text.
        if (oneTimeCodePattern.containsMatchIn(text)) {
            warnings.add("This text looks like it contains a one-time code or password. Do not save it in Odoo.")
        }

        // Website order: first a URL outside social domains, given an https scheme if it has none.
        // Next comes a labelled website, then a bare domain that is neither social nor free mail.
        // Otherwise the website is "".
        val foundUrl = ContactGuesser.urlPattern.findAll(text)
            .map { it.value }
            .toList()
            .firstOrNull { !ContactGuesser.socialDomain.containsMatchIn(it) }
        val website = if (foundUrl != null) {
            if (foundUrl.startsWith("http", ignoreCase = true)) foundUrl else "https://$foundUrl"
        } else {
            // Emails are blanked first so their domains are not taken for a website
            val withoutEmails = email.replace(text, " ")
            val labelled = ContactGuesser.websiteLabel.find(withoutEmails)
                ?.groupValues?.get(1)
                ?.trimEnd('.', ',', ';')
                ?.takeUnless {
                    ContactGuesser.socialDomain.containsMatchIn(it) || ContactGuesser.freeMailDomain.containsMatchIn(it)
                }
            if (labelled != null) {
                if (labelled.startsWith("http", ignoreCase = true)) labelled else "https://$labelled"
            } else {
                val bareMatch = ContactGuesser.bareDomain.find(withoutEmails)
                if (bareMatch != null) {
                    val domain = bareMatch.groupValues[1]
                    if (ContactGuesser.socialDomain.containsMatchIn(domain) ||
                        ContactGuesser.freeMailDomain.containsMatchIn(domain)
                    ) "" else "https://$domain"
                } else {
                    ""
                }
            }
        }

        // Time search order: a clock match with hour, minute and meridiem groups, then an hour
        // with meridiem, then a bare hour judged by its context, then a last match without a
        // meridiem. parseTimeFromMatch is tried first on the first two, so the start of a range
        // wins over its end.
        val date = dateHint.date
        val timeText = TextSanitizer.normalize(text)
        val clockMatch = Regex("", RegexOption.IGNORE_CASE).find(timeText)
        val time: LocalTime? = if (clockMatch != null) {
            parseTimeFromMatch(timeText, clockMatch) ?: toLocalTime2(
                clockMatch.groupValues[1].toInt(),
                clockMatch.groupValues[2].toInt(),
                clockMatch.groupValues[3]
            )
        } else {
            val hourMatch = Regex("", RegexOption.IGNORE_CASE).find(timeText)
            if (hourMatch != null) {
                parseTimeFromMatch(timeText, hourMatch)
                    ?: toLocalTime2(hourMatch.groupValues[1].toInt(), 0, hourMatch.groupValues[2])
            } else {
                // Hours above 12 are taken as written. Out-of-range values give null, and the last
                // fallback is tried.
                val bareTime = bareHourPattern.find(timeText)?.let { match ->
                    var hour = match.groupValues[1].toInt()
                    val minute = match.groupValues[2].ifEmpty { "0" }.toInt()
                    if (hour in 0..23 && minute in 0..59) {
                        if (hour > 12) {
                            LocalTime.of(hour, minute)
                        } else {
                            // Words around the hour decide between morning and afternoon/evening
                            val around = timeText.substring(
                                maxOf(0, match.range.first - 14),
                                minOf(timeText.length, match.range.last + 14)
                            )
                            // Worked cases: with evening words nearby, 5 becomes 17:00. With no
                            // context words, 3 becomes 15:00 and 7 stays 07:00. With night words,
                            // 9 becomes 21:00, 2 stays 02:00 and 12 becomes 00:00. The % 24 keeps
                            // LocalTime.of in range.
                            if (morningContext.containsMatchIn(around)) {
                                if (hour == 12) hour = 0
                            } else if (afternoonContext.containsMatchIn(around)) {
                                if (hour != 12 && hour < 6) hour += 12
                            } else if (eveningContext.containsMatchIn(around)) {
                                if (hour != 12) hour += 12
                            } else if (nightContext.containsMatchIn(around)) {
                                if (hour == 12) {
                                    hour = 0
                                } else if (hour >= 6) {
                                    hour += 12
                                }
                            } else if (hour in 1..6) {
                                hour += 12
                            }
                            LocalTime.of(hour % 24, minute)
                        }
                    } else {
                        null
                    }
                }
                bareTime ?: Regex("").find(timeText)?.let {
                    toLocalTime2(it.groupValues[1].toInt(), it.groupValues[2].toInt(), "")
                }
            }
        }

        val attention = textFlagPattern.containsMatchIn(text)
        // Confidence becomes a whole percentage, so 0.874 gives 87.
        val confidence = Math.round(classification.confidence * 100).toInt()
        val scriptName = script.name.lowercase(Locale.ROOT)
        // The raw date phrase is kept only when no concrete date was resolved.
        val datePhrase = dateHint.hint.takeIf { dateHint.date == null } ?: ""
        var amountCurrency = amount?.currency ?: ""
        if (amountCurrency.isEmpty()) {
            amountCurrency = if (amount != null) "" else ""
        }
        // Takes the first PAN that parses as valid. Otherwise it is "".
        val pan = taxIds.pans
            .map { TaxIdScanner.parsePan(it) }
            .firstOrNull { it.valid }
            ?.value ?: ""
        // A pin is used only when exactly one was found. The same single pin is passed to the
        // address parser.
        val registrationNumber = taxIds.pins.singleOrNull() ?: ""
        val sourceHost = TextSanitizer.sourceHost(sourceUrl)
        val sourceTags = TextSanitizer.sourceTags(sourceUrl)
        val address = AddressParser.parseAddress(
            text,
            taxIds.pins.singleOrNull() ?: "",
            listOf(name, company, header)
        )
        // Warnings are deduplicated here, keeping their first occurrence.
        return Extraction(
            trimmed, title, name, company, headline, website, emails, phones, links, date, time, attention,
            appLabel, pkg, types, reason, "", classification.id, classification.label, confidence,
            classification.restricted, warnings.distinct(), classification.missing, scriptName, cardRedacted,
            injection, subject, followUp != null, followUp?.summary ?: "", followUp?.dueDate, datePhrase,
            dateHint.ambiguous, dateHint.candidate, amount?.value, amountCurrency, gstin, pan,
            registrationNumber, sourceHost, sourceTags, address
        )
    }

    /**
     * Drops lines that start with ">" after leading whitespace, and reply headers of the form "On
     * ... wrote:" with 5 to 80 characters in between.
     */
    fun stripQuotedReply(text: String): String =
        text.replace("\r", "").lines().filter { line ->
            !line.trimStart().startsWith(">") &&
                !Regex("^on .{5,80} wrote:\\s*$", RegexOption.IGNORE_CASE).matches(line.trim())
        }.joinToString("\n")

    /**
     * With a date but no time, the start is 10:00, unless the date is today, when it is the next
     * full hour. With only a time, it is today at that time, even if that time has passed. For
     * example, at 14:35 with neither date nor time, the start is 15:00 today.
     */
    fun suggestedStart(extraction: Extraction, now: LocalDateTime): LocalDateTime {
        val date = extraction.date
        // With neither date nor time the start is the next full hour, which after 23:00 is tomorrow.
        val day = date ?: (if (extraction.time == null) now.plusHours(1L) else now).toLocalDate()
        val time = extraction.time
            ?: if (date != null && date != now.toLocalDate()) {
                LocalTime.of(10, 0)
            } else {
                now.plusHours(1L).withMinute(0).withSecond(0).withNano(0).toLocalTime()
            }
        return LocalDateTime.of(day, time)
    }

    /**
     * Uses the system clock and default time zone.
     */
    fun suggestedStart(extraction: Extraction): LocalDateTime = suggestedStart(extraction, LocalDateTime.now())

    /**
     * Fullwidth and small at signs and the fullwidth full stop are folded to ASCII. Further
     * rewrites then prepare the text before matching.
     */
    fun findEmails(text: String): List<String> {
        val folded = text.replace('\uff20', '@').replace('\ufe6b', '@').replace('\uff0e', '.')
        val joined = Regex("").replace(folded) { match -> match.value.filterNot { it.isWhitespace() } }
        val unwrapped = Regex("" + obfuscatedSeparator + "").replace(joined, "$1")
        val withAt = Regex("", RegexOption.IGNORE_CASE).replace(unwrapped, "@")
        val withDots = Regex("", RegexOption.IGNORE_CASE).replace(withAt, ".")
        val prepared = Regex("").replace(withDots, "@")
        return email.findAll(prepared)
            .map { it.value.trimEnd('.') }
            .filter { it.substringAfterLast('.').lowercase(Locale.ROOT) !in imageExtensions }
            .distinct()
            .toList()
    }

    /**
     * Used by the subject fallback and by buildTitle. A line counts as noise if any one test
     * matches, including field labels, profile markers, and lines opening with "regards" or
     * "thanks".
     */
    fun isNoiseLine(line: String): Boolean =
        boilerplatePattern.matches(line) ||
            (shortNoisePattern.matches(line) && line.split(*charArrayOf()).size <= 4) ||
            (mediumNoisePattern.matches(line) && line.split(*charArrayOf()).size <= 6 &&
                !Regex("").matches(line) && !requestPattern.containsMatchIn(line)) ||
            profileNoisePattern.containsMatchIn(line) ||
            metaLinePattern.matches(line) ||
            footerLinePattern.matches(line) ||
            Regex("").containsMatchIn(line) ||
            fieldLabelPattern.containsMatchIn(line) ||
            Regex("^(?:regards|thanks)", RegexOption.IGNORE_CASE).containsMatchIn(line) ||
            Regex("").containsMatchIn(line) ||
            Regex("").containsMatchIn(line)

    /**
     * With a meridiem, the hour must be 1 to 12, or null is returned. hour % 12 turns 12 into 0
     * before the offset of 12 is added for one meridiem value. Without a meridiem, any hour 0 to
     * 23 is accepted. For example, (25, 0, "") gives null.
     */
    fun toLocalTime2(hour: Int, minute: Int, meridiem: String): LocalTime? {
        var hourOfDay = hour
        if (meridiem.isNotEmpty()) {
            if (hourOfDay !in 1..12) return null
            hourOfDay = hourOfDay % 12 + (if (meridiem.lowercase(Locale.ROOT) == "") 12 else 0)
        }
        return if (hourOfDay in 0..23 && minute in 0..59) LocalTime.of(hourOfDay, minute) else null
    }

    /**
     * Looks at up to 14 characters before the match for the start of a range. If there is none it
     * returns null, so the caller falls back to the end time itself. The meridiem is taken from
     * the match's last group.
     */
    fun parseTimeFromMatch(text: String, match: MatchResult): LocalTime? {
        val start = maxOf(0, match.range.first - 14)
        val helper = text.substring(start, match.range.first)
        val mHelper = datePrefixPattern.find(helper) ?: return null
        val startHour = mHelper.groupValues[1].toInt()
        val startMinute = if (mHelper.groupValues[2].isEmpty()) 0 else mHelper.groupValues[2].toInt()
        val endHour = match.groupValues[1].toInt()
        var meridiem = match.groupValues.last().lowercase()
        if (startHour !in 1..12 || endHour !in 1..12 || startMinute !in 0..59) return null
        // A range start later on the clock than its end lies in the other half of the day
        if (startHour % 12 > endHour % 12) {
            meridiem = if (meridiem == "") "" else ""
        }
        return toLocalTime2(startHour, startMinute, meridiem)
    }

    /**
     * Splits the text into sentences and strips labels, names, contacts and call hints from each.
     * Noise and name-only sentences are then dropped. Sentences are ordered by scenario score,
     * then request sentences, then the rest. The first sentence still at least 4 characters long
     * after cleanup is returned, followed by " - displayName" when there is one.
     */
    fun buildTitle(text: String, displayName: String, focus: String, exclude: Set<String>): String {
        val lowerNames = exclude.filter { it.isNotBlank() }.map { it.lowercase(Locale.ROOT) }
        // Dots that do not end a sentence are masked with \u0001 before splitting
        val protectedText = domainDotPattern.replace(
            numberDotPattern.replace(
                abbreviationPattern.replace(stripQuotedReply(ChatNoise.clean(text))) {
                    it.value.replace('.', '\u0001')
                }
            ) { it.value.replace('.', '\u0001') }
        ) { it.value.replace('.', '\u0001') }
        val sentences = Regex("").split(protectedText)
            .map { it.replace('\u0001', '.').trim() }
            .filter { it.isNotEmpty() }
            .map { sentence ->
                var cleaned = Regex(
                    "^[ \\t]*(?:message|msg|details?|remarks?|comments?|description|query|enquiry|inquiry|requirement|notes?|text|body)[ \\t]*[:\uff1a][ \\t]*(?=\\S)",
                    RegexOption.IGNORE_CASE
                ).replace(inlineNoisePattern.replace(sentence, " "), "")
                cleaned = Regex("", RegexOption.IGNORE_CASE).replace(cleaned, "")
                for (excluded in exclude.toList().filter { !it.isBlank() }) {
                    cleaned = Regex("^" + Regex.escape(excluded) + "").replace(cleaned, "")
                    cleaned = Regex(
                        "^(?:hi+\\W+|hello\\W+|hey\\W+)?(?:i am|i'm|this is|my name is|myself)\\s+" +
                            Regex.escape(excluded) + "",
                        RegexOption.IGNORE_CASE
                    ).replace(cleaned, "")
                }
                // Emails and the phones PhoneExtractor finds are blanked so contact data never
                // reaches the title. A dangling "call me on" is then removed.
                var withoutContacts = email.replace(cleaned, " ")
                for (phone in PhoneExtractor.extractPhones(withoutContacts)) {
                    withoutContacts = withoutContacts.replace(phone, " ")
                }
                val withoutCallHints = Regex(
                    "\\b(?:call|ph|phone|mobile|mob|whatsapp|contact)(?:\\s+(?:me|us|him|her))?(?:\\s+(?:on|at|no\\.?|number))?\\s*[:\\-]?\\s*$",
                    RegexOption.IGNORE_CASE
                ).replace(withoutContacts, " ")
                Regex("").replace(withoutCallHints, " ").trim()
                    .trimEnd(',', ';', '-', '\u2013', ':')
                    .trimStart(':', ';', ',', '-', '\u2013', ' ')
            }
        // Rejects noise, sentences under 8 characters, sentences that are just an excluded name,
        // and sentences that match namedLinePattern and mention an excluded name, unless they are
        // requests.
        val candidates = sentences.filter { sentence ->
            if (isNoiseLine(sentence) || sentence.length < 8) return@filter false
            if (lowerNames.contains(sentence.lowercase(Locale.ROOT).trim('.', ','))) return@filter false
            if (namedLinePattern.containsMatchIn(sentence) && lowerNames.isNotEmpty()) {
                val named = lowerNames.firstOrNull {
                    it.isNotEmpty() && sentence.lowercase(Locale.ROOT).contains(it)
                }
                if (named != null && !requestPattern.containsMatchIn(sentence)) return@filter false
            }
            true
        }
        if (candidates.isEmpty()) return ""

        // Sentences that score for the detected scenario come first
        val focused: List<String> = if (focus.isEmpty()) {
            emptyList()
        } else {
            // Each score is the sum over the scenario's patterns of match count times weight. The
            // sort is stable, so equal scores keep their order in the text. Sentences scoring 0
            // are dropped from this group.
            candidates
                .map { sentence ->
                    val scenario = ScenarioClassifier.SCENARIOS.firstOrNull { it.id == focus }
                    val score = scenario?.patterns?.sumOf { (pattern, weight) ->
                        pattern.findAll(sentence).count() * weight
                    } ?: 0
                    sentence to score
                }
                .filter { it.second > 0 }
                .sortedWith(compareByDescending { it.second })
                .map { it.first }
        }
        val rest = candidates.filter { !focused.contains(it) }
        // Scenario sentences come first, then request sentences, then all others, each group
        // keeping its order in the text.
        val ordered = focused + rest.filter { requestPattern.containsMatchIn(it) } +
            rest.filter { !requestPattern.containsMatchIn(it) }
        for (sentence in ordered) {
            // Peels off greetings, forms of address and "we are looking for a" style openings. For
            // example, "Hi, we are looking for a laser printer" is reduced to "laser printer" by
            // these steps.
            var stripped = greetingPattern.replace(sentence, "")
            stripped = Regex("^(?:team|sir|madam)[\\s,]+", RegexOption.IGNORE_CASE).replace(stripped, "")
            stripped = Regex(
                "^(?:we|i)(?:\\s+(?:are|am))?\\s+(?:looking\\s+for|interested\\s+in|need(?:ing)?|require|want|would\\s+like(?:\\s+to\\s+(?:get|have|buy))?)\\s+(?:a|an|the|some)?\\s*",
                RegexOption.IGNORE_CASE
            ).replace(stripped, "")
            stripped = Regex("^(?:please\\s+(?:send|share|give)\\s+(?:me|us)?\\s*)", RegexOption.IGNORE_CASE)
                .replace(stripped, "")
            stripped = Regex(
                "^(?:need(?:ed)?|want(?:ed)?|require[sd]?|looking\\s+for|interested\\s+in)\\s+(?:a|an|the|some)?\\s*",
                RegexOption.IGNORE_CASE
            ).replace(stripped, "")
            var result = Regex("").replace(stripped, "")
            // If the stripping leaves fewer than 6 characters, the sentence before stripping is
            // used instead.
            if (result.length < 6 && sentence.length >= 6) {
                result = Regex("").replace(sentence, "")
            }
            if (result.isEmpty()) {
                result = ""
            } else {
                // A result whose ASCII letters are all capitals and number at least 6 is
                // lowercased before its first character is capitalised. For example, "NEED 50
                // BOXES" becomes "Need 50 boxes".
                val letters = result.filter { it.isLetter() && it < '\u0080' }
                if (letters.length >= 6 && letters == letters.uppercase(Locale.ROOT)) {
                    result = result.lowercase(Locale.ROOT)
                }
                result = result.replaceFirstChar { it.uppercase() }
                // The limit is 62 characters when a display name will be appended, otherwise 80.
                // The text is cut to limit + 1 characters before it is rewritten.
                val limit = if (displayName.isNotEmpty()) 62 else 80
                if (result.length > limit) {
                    result = Regex("").replace(Regex("").replace(result.substring(0, limit + 1), ""), "") + ""
                }
                if (displayName.isNotEmpty()) {
                    result = "$result - $displayName"
                }
            }
            // A result under 4 characters moves on to the next sentence. If none qualifies, "" is
            // returned.
            if (result.length >= 4) return result
        }
        return ""
    }
}
