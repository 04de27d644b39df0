/*
 * Turns shared input, meaning text, a title and a list of files, into one SharedContent with a
 * type, a checked body, link previews, sorted files, an optional chat export and a suggested
 * category. Files are screened against the AttachmentPolicy first and then sorted into images, a
 * chat export (a chat-like plain text or the best text entry inside a zip), or ordinary
 * attachments. Each rejected file becomes a user-facing message. Links in the text are then turned
 * into typed previews. The body is checked and cut, and the type and suggestion are chosen from
 * which of these parts ended up filled, so the export found during the file pass also drives the
 * later steps.
 */
package app.attachment

import app.util.MimeUtil
import outbox.DraftUtils
import app.tasks2.CapturedContent
import app.attachment.ChatLineUtils as AnalysisResult

object SharedContentParser {
    /**
     * Matches cv, resume or curriculum as a whole word in any case: "my_cv.pdf" matches because
     * underscore is not a letter, while "cvs.pdf" does not.
     */
    private val cvPattern = Regex("""(?i)(^|[^a-z])(cv|resume|curriculum)([^a-z]|$)""")

    private val oneTimeCodePattern = Regex("")

    fun parse(
        text: String,
        sharedTitle: String,
        files: List<SharedFile>,
        policy: AttachmentPolicy,
        subject: String?,
    ): SharedContent {
        // Problems are collected as messages and returned; a bad file never stops the parse.
        val rejected = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        var exportName = ""
        var exportText: String? = null
        val images = mutableListOf<SharedFile>()
        val attachments = mutableListOf<SharedFile>()
        // Limits are applied by position: with maxAttachments 3, the fourth and later files are
        // rejected before their type or size is looked at.
        files.forEachIndexed { i, f ->
            if (i >= policy.maxAttachments) {
                rejected.add("${f.name}: only ${policy.maxAttachments} files at a time.")
                return@forEachIndexed
            }
            val mime = MimeUtil.detectMimeType(f.name, f.mimeType, f.bytes)
            val ext = MimeUtil.normalizeName(f.name)
            val size = f.size
            // Blocked extensions are checked before size, so an oversized program file gets only
            // the program message.
            val problem = when {
            ext in AttachmentPolicy.blockedExtensions -> "${f.name}: program files are not accepted."
            // Integer division: a limit of 10485760 bytes shows as 10 MB, and a limit under
            // 1048576 bytes would show 0.
            size > policy.maxAttachmentBytes -> "${f.name}: larger than the ${policy.maxAttachmentBytes/1048576} MB limit."
            else -> null
            }
            if (problem != null) { rejected.add(problem); return@forEachIndexed }
            val data = f.bytes
            if (data == null) {
                // Uses the trimmed file name unless it is empty or all digits, in which case a
                // generic label stands in for it.
                rejected.add((f.name.trim().takeIf { it.isNotEmpty() && !(it.all { c -> c.isDigit() }) } ?: "A shared file") + " could not be opened. Share it again from the other app.")
                return@forEachIndexed
            }
            when {
            mime.startsWith("image/") -> images.add(SharedFile(f.name, mime, f.size, data))
            // Only the first export is taken. Once exportText is set, a later chat-like text or
            // zip file falls to the last branch and becomes an ordinary attachment.
            exportText == null && (ext == "txt" || mime == "text/plain") && AnalysisResult.isChatExport(String(data, Charsets.UTF_8)) -> {
                exportName = f.name
                exportText = String(data, Charsets.UTF_8)
            }
            exportText == null && (ext == "zip" || mime == "application/zip") -> {
            var picked: Pair<String, String>? = null
            try {
            // Bounds the scan to 500 entries, 8,388,608 bytes per entry and 12,582,912 bytes in
            // total. Only entries whose last path segment ends in .txt are read.
            java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(data)).use { zis ->
            var entries = 0; var totalRead = 0L
            while (true) {
                val e = zis.nextEntry ?: break
                if (++entries > 500) break
                val name = e.name.substringAfterLast('/')
                if (e.isDirectory || !name.endsWith(".txt", true)) continue
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(16384)
                var total = 0; var read: Int
                var abort = false
                while (zis.read(buf).also { read = it } > 0) {
                    total += read; totalRead += read
                    // The counters are raised before the check, so an entry that trips the
                    // per-entry limit still adds its bytes to the running total.
                    if (total > 8_388_608 || totalRead > 12_582_912) { abort = true; break }
                    out.write(buf, 0, read)
                }
                // An oversized entry is skipped; exceeding the total budget stops the scan.
                if (abort) { if (totalRead > 12_582_912) break else continue }
                val t = out.toString(Charsets.UTF_8.name())
                if (AnalysisResult.isChatExport(t)) {
                    // Prefer WhatsApp's canonical export entry; otherwise keep
                    // the first chat-like entry found.
                    val canonical = name.equals("_chat.txt", true) || name.startsWith("WhatsApp Chat", true)
                    // Example: entries "notes.txt" then "_chat.txt", both chat-like; notes.txt is
                    // picked first, then replaced by _chat.txt, and the scan stops there.
                    if (picked == null || canonical) picked = name to t
                    if (canonical) break
                }
            }
            }
            } catch (_: Exception) {
            }
            if (picked != null) {
                // For an entry ending in "_chat.txt" the zip's own name is shown as the export
                // name; otherwise the entry name is shown.
                exportName = if (picked!!.first.endsWith("_chat.txt")) f.name else picked!!.first
                exportText = picked!!.second
            }
            else attachments.add(SharedFile(f.name, mime, f.size, data))
            }
            else -> attachments.add(SharedFile(f.name, mime, f.size, data))
            }
        }

        // Branches match on the lowercased link; `raw` keeps the original case.
        val links = mutableListOf<LinkPreview>()
        // Duplicates are detected on the trimmed text and case-sensitively, so "a.com/x" and
        // "a.com/x." give one preview, but "A.com/x" gives another.
        val seen = mutableSetOf<String>()
        val linkRegex = UrlDecoder.linkPattern
        linkRegex.findAll(text).forEach { mr ->
            val raw = mr.value.trimEnd('.', ',', ';', ':', '!', '?', ')')
            if (!seen.add(raw)) return@forEach
            val lower = raw.lowercase()
            // The first matching branch wins; a branch that yields null adds no preview for that
            // link.
            val link = when {
            lower.startsWith("") || lower.startsWith("callto:") || lower.startsWith("sms:") || lower.startsWith("smsto:") -> {
            // Takes the part after the first colon and before any query, without a leading "//":
            // "tel:+12 345 678?x" gives "+12 345 678".
            val number = UrlDecoder.dec(raw.substringAfter(':').substringBefore('?').removePrefix("//"))
            // Only a plausible phone number is kept: 7 to 15 digits, not a
            // single repeated digit, and matching the allowed characters.
            val digits = DraftUtils.normalizeDigits(number).trim()
            val bare = digits.filter { it.isDigit() }
            // Example: "+12 345 678" has bare digits "12345678" (8 digits, not all the same), so
            // if it also fits the allowed characters, the number becomes "+12345678"; "0000000" is
            // refused.
            val valid = bare.length in 7..15 &&
                    bare.toSet().size != 1 &&
                    Regex("").matches(digits)
            val e164 = if (valid) (if (digits.startsWith("+")) "+" else "") + bare else null
            e164?.let { LinkPreview(ContactType.TEL, raw, number = it) }
            }
            lower.startsWith("mailto:") -> {
            val payload = raw.substringAfter(':')
            val addrPart = payload.substringBefore('?')
            // Picks the first decoded part containing both '@' and '.', and stores it lowercased.
            val email = UrlDecoder.decQuery(addrPart).split(*charArrayOf()).map { it.trim() }.firstOrNull { '@' in it && '.' in it }
            // Parameter names are lowercased and values decoded; a repeated name keeps its last
            // value. Subject is cut to 200 characters and body to 2000.
            val qparams = payload.substringAfter('?', "").split(*charArrayOf())
            .filter { "=" in it }
            .associate { it.substringBefore('=').lowercase() to UrlDecoder.decQuery(it.substringAfter('=')) }
            email?.let { LinkPreview(ContactType.MAILTO, raw, email = it.lowercase(), mailSubject = qparams["subject"]?.take(200), mailBody = qparams["body"]?.take(2000)) }
            }
            lower.contains("") || lower.contains("api.whatsapp.com/send") -> {
            val normalizedRaw = if (lower.startsWith("http")) raw else "https://$raw"
            val pn = Regex("", RegexOption.IGNORE_CASE)
            .find(normalizedRaw)?.groupValues?.get(1)
            ?: Regex("[?&]phone=\\+?(\\d{8,15})", RegexOption.IGNORE_CASE)
            .find(normalizedRaw)?.groupValues?.get(1)
            // The prefilled message is decoded, cut to 2000 characters and carried in mailBody.
            val text = Regex("[?&]text=([^&]+)")
            .find(normalizedRaw)?.groupValues?.get(1)?.let { UrlDecoder.decQuery(it).take(2000) }
            LinkPreview(ContactType.WHATSAPP, normalizedRaw, number = pn?.let { "+$it" }, mailBody = text)
            }
            lower.contains("linkedin.com/in/") -> {
            // A display name is derived from the profile slug only when it
            // consists of at least two words of two or more characters
            // without digits, after trailing digit-bearing words are dropped.
            val slug = Regex("linkedin\\.com/in/([^/?#\\s]+)", RegexOption.IGNORE_CASE)
            .find(raw)?.groupValues?.get(1)
            val handle = if (lower.startsWith("http")) raw else "https://$raw"

            val name = slug
                ?.let { UrlDecoder.dec(it).split(*charArrayOf()).filter { s -> s.isNotBlank() } }
                ?.toMutableList()
                ?.also { parts ->
                    // Drop trailing words that contain a digit, except short
                    // ones without any letter that aren't purely numeric.
                    while (parts.isNotEmpty()) {
                        val last = parts.last()
                        if (last.any { it.isDigit() } &&
                            (last.all { it.isDigit() } || last.length >= 5 || last.any { it.isLetter() })) parts.removeAt(parts.size - 1)
                        else break
                    }
                }
                ?.takeIf { it.size >= 2 &&
                        it.all { s -> s.length >= 2 && s.none { c -> c.isDigit() } } }
                ?.joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
            LinkPreview(ContactType.LINKEDIN, handle, name = name)
            }
            lower.contains("instagram.com/") -> {
            // Non-profile paths are kept as plain web links.
            val slug = Regex("instagram\\.com/([A-Za-z0-9._]{1,30})", RegexOption.IGNORE_CASE)
            .find(raw)?.groupValues?.get(1)
            // When no slug is found, the link still counts as a handle and yields an INSTAGRAM
            // preview with a null handle.
            val isRealHandle = slug == null || slug.lowercase() !in
            setOf("", "reel", "reels", "stories", "explore", "accounts", "")
            if (!isRealHandle) {
                LinkPreview(ContactType.WEB, raw)
            } else {
                LinkPreview(ContactType.INSTAGRAM, raw, instagram = slug)
            }
            }
            lower.startsWith("http") || lower.startsWith("") -> LinkPreview(ContactType.WEB, raw)
            else -> null
            }
            if (link != null) links.add(link)
        }

        // Every link match is replaced by a space before the second replacement and the trim. The
        // result decides between LINK and TEXT below.
        val encodedStripped = Regex("").replace(linkRegex.replace(text) { " " }, "\n").trim()
        val captured = CapturedContent(
            version = 1,
            freeTextStripped = encodedStripped,
            links = links,
        )

        var message = text
        // A huge, chat-looking paste behaves like an export.
        if (exportText == null && message.length > 200 && AnalysisResult.isChatExport(message)) {
            exportText = message
            message = ""
        }
        val titleText = sharedTitle.trim()
        val body = when {
            oneTimeCodePattern.matches(message) -> {
            warnings.add("The text looks like a one-time code and was not used.")
            ""
            }
            // Example: a 25,000-character text keeps its first 20,000 characters and adds the
            // warning.
            message.length > 20_000 -> {
            warnings.add("The text was cut to 20000 characters.")
            message.take(20_000)
            }
            else -> message
        }
        // The body is not checked for an export, so an export with a caption is still CHAT_EXPORT.
        // An image with a caption is MIXED. A title alone keeps text-only input out of EMPTY.
        val type = when {
            exportText != null && images.isEmpty() && attachments.isEmpty() -> ContentType.CHAT_EXPORT
            images.isNotEmpty() && attachments.isEmpty() && exportText == null && body.isBlank() -> ContentType.IMAGE
            attachments.isNotEmpty() && images.isEmpty() && exportText == null && body.isBlank() -> ContentType.FILE
            exportText == null && images.isEmpty() && attachments.isEmpty() ->
            when {
            body.isBlank() && titleText.isBlank() -> ContentType.EMPTY
            links.isNotEmpty() && encodedStripped.isBlank() -> ContentType.LINK
            else -> ContentType.TEXT
            }
            else -> ContentType.MIXED
        }
        // The first true case wins, so an export suggests "lead" even when CV-named attachments
        // are present.
        val suggested = when {
            exportText != null -> "lead"
            attachments.any { it.name.contains(cvPattern) } -> "applicant"
            captured.items != null -> "applicant"
            captured.links.any { it.number != null } -> "lead"
            captured.links.any { it.email != null } -> "lead"
            else -> null
        }
        return SharedContent(type, body, titleText, captured, images, attachments, exportText, exportName, rejected, warnings, suggested, subject)
    }
}
