package app.util

import app.address.PhoneExtractor
import app.attachment.CallCandidate
import app.attachment.CandidateSource
import app.attachment.ChatLineUtils
import app.attachment.ContactType
import app.attachment.DraftNote
import app.attachment.MessageKind
import app.attachment.RawMessage
import app.attachment.SharedContent
import app.attachment.SharedMessage
import app.dispatch2.NewLeadActionRunner
import app.names.NameValidation
import java.time.LocalDateTime
import java.util.LinkedHashSet

/**
 * Builds a draft from shared content.
 *
 * A WhatsApp chat export is split into messages, its speakers are resolved
 * into "me" and the customer, and phone candidates are taken from the chat
 * header or, failing that, from the customer's messages. Any other share is
 * built from the sender's links.
 *
 * [selfName] and [customerName] are optional hints for the chat's speakers.
 */
fun buildDraft(content: SharedContent, selfName: String?, customerName: String?): DraftNote {
    val tags = ArrayList<String>(content.tags)
    tags.addAll(content.labels)

    val chatText = content.chatText
    if (chatText != null) {
        // The byte-order mark is dropped and "\r\n" is replaced before lone '\r', so a Windows
        // line ending becomes one '\n' rather than two and the split below sees every line once.
        var chatSource = chatText.removePrefix("\uFEFF")
            .replace("\r\n", "\n").replace('\r', '\n')
        var wasTruncated = false
        // Only the newest 2,000,000 characters are kept, and the cut continues to the next newline
        // so no partial first line is parsed. If the kept tail has no newline at all, indexOf
        // returns -1 and the +1 keeps the whole tail.
        if (chatSource.length > 2_000_000) {
            chatSource = chatSource.substring(chatSource.length - 2_000_000)
            chatSource = chatSource.substring(chatSource.indexOf('\n') + 1)
            wasTruncated = true
        }

        // A new message starts at a line that carries a date; any other line
        // continues the previous message.
        val boundaries = mutableListOf<RawMessage>()
        for (line in chatSource.split('\n')) {
            val parsed = ChatLineUtils.parseMessageLine(line)
            if (parsed != null) {
                // The body start is clamped with minOf so a parsed position past the end of the
                // line yields an empty buffer instead of an out-of-range substring.
                boundaries.add(RawMessage(parsed, StringBuilder(line.substring(minOf(parsed.bodyStart, line.length)))))
            } else if (boundaries.isNotEmpty()) {
                // Continuation lines that appear before the first dated line have no message to
                // join and are dropped.
                boundaries.last().buffer.append('\n').append(line)
            }
        }

        // ORDER DETECTION. month-first beats day-first only with hard evidence.
        val firstPartOver12 = boundaries.any { !it.source.isIso && it.source.y > 12 }
        val secondPartOver12 = boundaries.any { !it.source.isIso && it.source.m > 12 }
        // The order is month-first only when some second part exceeds 12 and no first part does.
        // If both exceed 12, or neither does, day-first stays.
        val dayFirst = !(secondPartOver12 && !firstPartOver12)
        // No part ever exceeds 12, so day and month cannot be told apart.
        val chatDateOrderIsAmbiguous =
            boundaries.isNotEmpty() &&
                boundaries.none { it.source.isIso } &&
                !firstPartOver12 &&
                !secondPartOver12

        val messages = boundaries.map { boundary ->
            val p = boundary.source
            val year: Int; val month: Int; val day: Int
            if (p.isIso) {
                year = p.y; month = p.m; day = p.d
            } else {
                // A two-digit year is taken as 2000 plus its value, so 24 becomes 2024, while 2024
                // is used as it is.
                year = if (p.d < 100) 2000 + p.d else p.d
                if (dayFirst) { day = p.y; month = p.m } else { month = p.y; day = p.m }
            }
            // Hours are converted to 24-hour form. A "p" marker, or one of the non-Latin markers
            // grouped with it, turns 7 into 19 and leaves 12 as it is. An "a" marker, or one
            // grouped with it, turns 12 into 0. Unknown markers keep the raw hour.
            val hour = when {
                p.amMarker.isEmpty() -> p.h
                p.amMarker.startsWith("p") || p.amMarker == "अपराह्न" || p.amMarker.startsWith("ઉત્તર") ->
                    if (p.h < 12) p.h + 12 else p.h
                p.amMarker.startsWith("a") || p.amMarker == "पूर्वाह्न" || p.amMarker.startsWith("પૂર્વ") ->
                    if (p.h == 12) 0 else p.h
                else -> p.h
            }
            // A date that does not exist, such as day 31 in month 2, or one read in the wrong
            // order, makes LocalDateTime.of throw. The message is then kept with a null time
            // rather than failing the import.
            val time = runCatching {
                LocalDateTime.of(year, month, day, hour % 24, p.min, p.sec)
            }.getOrNull()

            // The speaker is read from the first line only; the body keeps all lines.
            val raw = boundary.buffer.toString().trim()
            val firstLine = raw.substringBefore('\n')
            // The speaker ends at the first ": ". A first line that ends in a bare ":" with no
            // other separator uses its last index instead. With no separator the index is -1,
            // which marks a system message below.
            val separatorIndex = firstLine.indexOf(": ")
                .let { if (it < 0 && firstLine.endsWith(":")) firstLine.lastIndex else it }
            val title = if (separatorIndex > 0) firstLine.substring(0, separatorIndex) else ""
            val cleanTitle = ChatLineUtils.cleanText(title).removePrefix("~").trim()
            // A line is treated as a system notice when it has no speaker, the cleaned speaker is
            // empty or longer than 60 characters, or the raw title matches the system pattern.
            val isSystemMessage = separatorIndex <= 0 || cleanTitle.isEmpty() ||
                cleanTitle.length > 60 ||
                ChatLineUtils.systemMessagePattern.matches(title)
            if (isSystemMessage) {
                SharedMessage(time, null, ChatLineUtils.cleanText(raw), MessageKind.SYSTEM)
            } else {
                // Cutting at separatorIndex + 1 leaves the space after the colon, which trimStart
                // removes together with narrow and non-breaking spaces.
                val body = raw.substring(separatorIndex + 1)
                    .trimStart(' ', '\u202f', '\u00A0')
                    .replace(ChatLineUtils.editedMarkerPattern, "").trim()
                val kind = when {
                    ChatLineUtils.mediaOmittedPattern.matches(body) -> MessageKind.MEDIA
                    ChatLineUtils.deletedMessagePattern.matches(body) -> MessageKind.DELETED
                    // The missed-call pattern counts only for bodies under 60 characters, so
                    // longer text that happens to match stays TEXT.
                    ChatLineUtils.missedCallPattern.matches(body) && body.length < 60 -> MessageKind.CALL
                    else -> MessageKind.TEXT
                }
                SharedMessage(
                    createdAt = time,
                    title = cleanTitle,
                    text = body.replace(ChatLineUtils.invisibleCharPattern, "").trim(),
                    origin = kind,
                )
            }
        }

        // The LinkedHashSet keeps each non-system speaker once, in the order they first spoke.
        // Later "first other speaker" choices depend on this order.
        val senders = LinkedHashSet<String>().apply {
            messages.forEach {
                val title = it.title
                if (title != null && it.origin != MessageKind.SYSTEM) {
                    add(title)
                }
            }
        }.toList()

        // The file name is reduced to its base name without extension. For example, "WhatsApp Chat
        // with Front Desk (2).txt" gives titleName "Front Desk", because the regex drops the "(2)"
        // suffix.
        val sourceFileName = content.chatFileName
            .substringAfterLast('/').substringBeforeLast('.')
        val titleMatch =
            Regex("""^WhatsApp\s+Chat\s+(?:with|-|–)\s+(.+?)(?:\s*\(\d+\))?$""",
                RegexOption.IGNORE_CASE,
            )
                .find(sourceFileName.trim())
        val titleName = titleMatch?.groupValues?.get(1)?.trim().orEmpty()

        val hasMemberAdded = messages.any {
            it.origin == MessageKind.SYSTEM &&
                ChatLineUtils.addedMemberPattern.matches(it.text)
        }
        // A chat counts as a group when there are at least three speakers, or when there are two
        // speakers and a notice shows a member was added.
        val isGroupChat = senders.size >= 3 || (hasMemberAdded && senders.size >= 2)

        // The caller's hint for "me": an exact speaker match first, then a
        // case-insensitive match on the cleaned names.
        val selfHint = selfName?.takeIf { it.isNotBlank() }
        // An exact speaker match is tried over all senders first. Only when none matches is the
        // case-insensitive comparison of cleaned names used.
        val selfMatch: String? = if (selfHint != null) {
            senders.firstOrNull { ChatLineUtils.isSameSender(it, selfHint) }
                ?: senders.firstOrNull {
                    ChatLineUtils.cleanText(it).equals(ChatLineUtils.cleanText(selfHint), ignoreCase = true)
                }
        } else {
            null
        }

        val customerHint = customerName?.takeIf { it.isNotBlank() }
        // In a group, the customer comes only from the caller's hint, because the title and the
        // "other speaker" rule cannot single out one person.
        val nameRecovery = if (isGroupChat) {
            val customerMatch = customerHint?.let { hint -> senders.firstOrNull { ChatLineUtils.isSameSender(it, hint) } }
            NameValidation(selfMatch, customerMatch, selfMatch == null, customerMatch == null)
        } else {
            // In a two-person chat the export title names the other person.
            val titleHint = titleName.takeIf { it.isNotBlank() }
            val titleSender = titleHint?.let { hint -> senders.firstOrNull { ChatLineUtils.isSameSender(it, hint) } }
            // The customer is chosen in this order: the caller's hint, then the speaker matching
            // the export title, then the first speaker who is not me.
            val customerMatch = customerHint?.let { hint -> senders.firstOrNull { ChatLineUtils.isSameSender(it, hint) } }
                ?: titleSender
                ?: selfMatch?.let { self -> senders.firstOrNull { it != self } }
            // When "me" is not known, it is taken as the first speaker who is not the customer.
            val resolvedMe = selfMatch ?: customerMatch?.let { other -> senders.firstOrNull { it != other } }
            when {
                // With at most one speaker and no match, no names are resolved. Otherwise, if both
                // sides were resolved or either one was, a missing customer falls back to the
                // first speaker other than me.
                senders.size <= 1 && selfMatch == null && customerMatch == null ->
                    NameValidation(null, null, senders.isNotEmpty(), false)
                customerMatch == null && resolvedMe == null ->
                    NameValidation(null, null, true, false)
                else ->
                    NameValidation(resolvedMe, customerMatch ?: senders.firstOrNull { it != resolvedMe }, false, false)
            }
        }

        val notes = ArrayList<String>()
        if (isGroupChat)
            notes += "This looks like a group chat - confirm which person is the customer."
        if (nameRecovery.needsMe)
            notes += "Choose which name in this chat is you, so only the customer's messages are used."
        if (chatDateOrderIsAmbiguous)
            notes += "Day and month could not be told apart in this file; day-first (dd/mm) was assumed."
        if (wasTruncated) notes += "The chat is very long; only the newest part was read."

        val me: String? = nameRecovery.me
        val customer: String? = nameRecovery.customer

        // Only the last 40 spoken messages feed both the transcript and the number search.
        val conversationWindow =
            messages.filter { it.origin != MessageKind.SYSTEM && it.title != null }.takeLast(40)

        // With a known customer, only that speaker counts as the customer. With only "me" known,
        // every other speaker counts. With neither known, nobody counts, so no text is searched
        // for numbers.
        fun isCustomer(title: String?): Boolean = when {
            customer != null -> ChatLineUtils.isSameSender(title!!, customer)
            me != null -> !ChatLineUtils.isSameSender(title!!, me)
            else -> false
        }

        // Speakers who are neither me nor the customer keep their raw names in the transcript.
        fun role(title: String?): String = when {
            me != null && ChatLineUtils.isSameSender(title!!, me) -> "Me"
            isCustomer(title) -> "Customer"
            else -> title!!
        }

        // Only plain TEXT messages are searched, so media, deleted and call entries cannot
        // contribute numbers.
        var customerTextForNumbers = conversationWindow
            .filter { isCustomer(it.title) }
            .filter { it.origin == MessageKind.TEXT }
            .joinToString("\n") { it.text }
        // Only the first 20,000 characters are scanned for numbers.
        customerTextForNumbers = customerTextForNumbers.take(20_000)

        val transcript = buildString {
            conversationWindow.forEach { m ->
                val speaker = role(m.title)
                // The timestamp prefix is omitted for messages whose date could not be built.
                val stamp = m.createdAt?.format(ChatLineUtils.dateTimeFormatter)?.let { "[$it] " } ?: ""
                val body = when (m.origin) {
                    // The media keywords are checked in order, so a body containing both "photo"
                    // and ".mp4" becomes "[photo]".
                    MessageKind.MEDIA -> when {
                        listOf("image", "photo", ".jpg", ".jpeg").any { it in m.text.lowercase() } -> "[photo]"
                        listOf("video", ".mp4").any { it in m.text.lowercase() } -> "[video]"
                        listOf("audio", "voice", ".opus").any { it in m.text.lowercase() } -> "[voice message]"
                        listOf("document", ".pdf").any { it in m.text.lowercase() } -> "[document]"
                        "sticker" in m.text.lowercase() -> "[sticker]"
                        else -> "[media]"
                    }
                    MessageKind.DELETED -> "[deleted message]"
                    MessageKind.CALL -> "[call] " + m.text
                    MessageKind.TEXT, MessageKind.SYSTEM -> m.text
                }
                append(stamp).append(speaker).append(": ").append(body).append('\n')
            }
        }

        // PRECEDENCE for the phone number: a numeric speaker name in the export
        // comes first, then a numeric chat title (not for group chats). Only
        // when neither exists are numbers taken from the customer's messages,
        // and those are marked for review.
        var phone: CallCandidate? = when {
            customer != null && ChatLineUtils.isPhoneNumber(customer) ->
                CallCandidate(ChatLineUtils.cleanText(customer), CandidateSource.EXPORT_SENDER, false)
            !isGroupChat && ChatLineUtils.isPhoneNumber(titleName) ->
                CallCandidate(ChatLineUtils.cleanText(titleName), CandidateSource.EXPORT_TITLE, false)
            else -> null
        }
        // The list holds either the single header number with no review flag, or every number
        // extracted from the customer's text with the review flag set.
        val candidates = ArrayList<CallCandidate>()
        if (phone != null) candidates.add(phone)
        if (phone == null) {
            for (number in PhoneExtractor.extractPhones(customerTextForNumbers)) {
                candidates.add(CallCandidate(number, CandidateSource.MESSAGE_TEXT, true))
            }
            if (candidates.isNotEmpty())
                notes += "This number was found in the message text, not in the chat header. Check it before using it."
        }

        val senderLabel = when {
            customer != null && !ChatLineUtils.isPhoneNumber(customer) -> customer
            !isGroupChat && titleName.isNotBlank() && !ChatLineUtils.isPhoneNumber(titleName) -> titleName
            else -> ""
        }
        val chatTitle = titleName.ifBlank { customer.orEmpty() }

        // The summary is built before the notes are copied into tags. Its transcript, sender,
        // candidates, title and customer text supply the draft fields below.
        val summary = NewLeadActionRunner(
            chatTitle, senderLabel, phone, candidates, customerTextForNumbers,
            transcript.trim(), isGroupChat, notes,
        )
        // Each note is also kept as a tag. distinct() later removes repeats of the original tags
        // and labels.
        tags.addAll(notes)
        if (phone == null) {
            // With no header number, the first extracted candidate becomes the phone, and its
            // review flag is passed into the draft.
            phone = candidates.firstOrNull()
        }

        val sharedBlocks = textBlocks(content.sharedText).filter { it.isNotBlank() }
        // The body joins the summary's customer text and the shared text as paragraphs separated
        // by blank lines, with empty ones removed.
        val bodyText = (textBlocks(summary.customerText) + sharedBlocks)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        val speakerChoices =
            if (!nameRecovery.needsMe && !nameRecovery.needsCustomer) emptyList() else senders

        return DraftNote(
            bodyText,
            summary.transcript,
            summary.sender,
            phone?.number ?: "",
            phone != null && phone.needsReview,
            summary.candidates,
            "",
            content.title,
            "lead",
            "WhatsApp chat export",
            tags.distinct(),
            content.links,
            content.attachments,
            summary,
            summary.title,
            summary.groupChat,
            speakerChoices,
            nameRecovery.needsMe,
            nameRecovery.needsCustomer,
        )
    }

    // Shares that are not chats are built from the sender's links; for each contact type only the
    // first link of that type is used.
    val items = content.sender.links
    val labeledText = buildString {
        append(content.sender.freeTextStripped)
        // The email and WhatsApp entries come from the link's publishedDate field and are
        // separated from earlier text by a blank line. Blank values are skipped.
        val email = items
            .firstOrNull { it.account == ContactType.MAILTO }?.publishedDate?.takeIf { it.isNotBlank() }
        if (email != null) { if (isNotEmpty()) append("\n\n"); append(email) }
        val wa = items
            .firstOrNull { it.account == ContactType.WHATSAPP }?.publishedDate?.takeIf { it.isNotBlank() }
        if (wa != null) { if (isNotEmpty()) append("\n\n"); append(wa) }
        val ig = items
            .firstOrNull { it.account == ContactType.INSTAGRAM }?.siteName
        // The Instagram handle comes from siteName and is added after a single newline with an "@"
        // prefix.
        if (ig != null) { if (isNotEmpty()) append("\n"); append("Instagram: @").append(ig) }
        val li = content.sender.getLinkedInText()
        // LinkedIn text is appended only if the built text does not already contain it, which
        // avoids repeating it when the free text already holds it.
        if (li != null && !contains(li)) { if (isNotEmpty()) append("\n"); append("LinkedIn: ").append(li) }
    }.trim()

    // The title, page URL, phone and description each come from the first link that has a non-null
    // value, so they may come from different links.
    val leadTitle = content.title.ifBlank { items.firstNotNullOfOrNull { it.title } ?: "" }
    val pageUrl = items.firstNotNullOfOrNull { it.imageUrl } ?: ""
    val leadPhone = items.firstNotNullOfOrNull { it.number } ?: ""
    val leadDesc = items.firstNotNullOfOrNull { it.description } ?: ""

    // Unlike the chat draft, this one carries the shared images as well as the attachments, has no
    // summary, and never asks for a speaker choice.
    return DraftNote(
        labeledText,
        "",
        pageUrl,
        leadPhone,
        false,
        emptyList(),
        leadDesc,
        leadTitle,
        content.extraText,
        content.extraLabel,
        tags.distinct(),
        content.links,
        content.images + content.attachments,
        null,
        "",
        false,
        emptyList(),
        false,
        false,
    )
}

/** The draft builder under the name the share dialog calls. */
object ChatImporter {
    /**
     * Delegates unchanged to buildDraft for callers that use the static form.
     */
    @JvmStatic fun buildLead(content: SharedContent, selfName: String?, customerName: String?): DraftNote =
        buildDraft(content, selfName, customerName)

    /** What [intent] shares (e.g. a picked call recording), read as a share is. */
    @JvmStatic fun read(context: android.content.Context, intent: android.content.Intent): SharedContent =
        app.attachment.parseShareIntent(context, intent)
}

/** The paragraphs of [text], split at blank lines and trimmed; none for null. */
private fun textBlocks(text: String?): List<String> =
    text?.split(Regex("\n[ \t]*\n"))?.map { it.trim() }.orEmpty()
