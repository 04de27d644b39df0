/*
 * Turns what another app hands over into a SharedContent, and separately offers the clipboard text
 * as a suggestion. parseShareIntent first gathers text, subject and URIs according to the intent
 * action. It then reads each content URI into a SharedFile, with its name, type and size, keeping
 * at most 10 MiB of bytes. Finally it hands everything to SharedContentParser and appends its own
 * rejection notices to the parser's.
 */
package app.attachment

import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.ContextThemeWrapper
import java.io.ByteArrayOutputStream

/**
 * Offers the first clipboard item as text, unless it is shorter than three
 * characters, matches the OTP pattern, or equals [visibleText].
 */
internal fun readClipboardSuggestion(ctx: ContextThemeWrapper, visibleText: String?): ClipSuggestion? {
    // A missing clipboard service, or one that is not a ClipboardManager, gives no suggestion
    // rather than an error.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    // coerceToText also turns URI or intent clip items into text; a null result means nothing is
    // suggested.
    val text = clip.getItemAt(0).coerceToText(ctx)?.toString()?.trim() ?: return null
    // Short snippets such as "ok" (two characters) are skipped, and so is anything that looks like
    // a one-time code.
    if (text.length < 3 || CodePatterns.otpPattern.containsMatchIn(text)) return null
    // Both sides are trimmed, so text already on screen is not offered again because of stray
    // whitespace.
    if (visibleText != null && text == visibleText.trim()) return null
    return ClipSuggestion(text.take(20_000), "Use copied text (${text.length} chars)")
}

/**
 * Reads the incoming share: text, subject and content URIs. Each file is read
 * up to 10 MiB; items that are not content URIs are reported as warnings.
 */
internal fun parseShareIntent(context: Context, intent: Intent): SharedContent {
    // The same policy sets the attachment cap below and is passed on to the parser.
    val policy = AttachmentPolicy()
    val sharedTitle = when (intent.action) {
        Intent.ACTION_PROCESS_TEXT -> "Selected text"
        Intent.ACTION_VIEW -> "Opened link"
        else -> "Shared"
    }
    var rawText = ""
    var subject = ""
    val uris = ArrayList<Uri>()
    when (intent.action) {
        Intent.ACTION_SEND -> {
            rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: ""
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
            @Suppress("DEPRECATION")
            (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.let { uris.add(it) }
        }
        Intent.ACTION_SEND_MULTIPLE -> {
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
            // Several text extras are merged into one string, one per line.
            rawText = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)?.joinToString("\n") ?: ""
        }
        Intent.ACTION_PROCESS_TEXT ->
            rawText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString() ?: ""
        Intent.ACTION_VIEW -> {
            val data = intent.data
            // Content-scheme links stay reserved for the attachment sweep below.
            if (data != null && data.scheme != "content") rawText = data.toString()
            else data?.let { uris.add(it) }
        }
    }
    // Fall back to clip-data URIs when no stream was given.
    if (uris.isEmpty()) {
        // Clip-data URIs are used only when neither the stream extras nor a content-scheme VIEW
        // link supplied any.
        intent.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) cd.getItemAt(i).uri?.let { uris.add(it) }
        }
    }

    val files = ArrayList<SharedFile>()
    val rejected = ArrayList<String>()
    // Duplicate URIs are dropped before indexing, so the same file shared twice counts once toward
    // the cap.
    for ((index, uri) in uris.distinct().withIndex()) {
        // The index also advances for rejected non-content items, so they use up slots too.
        if (index >= policy.maxAttachments) break // attachment cap
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            rejected.add("A shared item was ignored (only files shared through the Android share sheet are accepted).")
            continue
        }
        val cr: ContentResolver = context.contentResolver
        var title = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        if (title.isEmpty()) title = "shared-file"
        var size = -1L
        // Provider query failures are swallowed; the name falls back to the last path segment and
        // the size stays at -1 (unknown).
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0) cursor.getString(nameIdx)?.let { title = it }
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                }
            }
        }
        // Sanitize the file name.
        title = title.replace(Regex("[\\\\/\\u0000-\\u001f]"), "_").take(120)
        val mime = runCatching { cr.getType(uri) }.getOrNull() ?: ""
        // Bound reads by the bytes actually read, not only by the reported size.
        val bytes = if (size > 10L * 1024 * 1024) null
        else runCatching {
            // The stream is read in 32 KiB chunks so that a provider reporting no size or too
            // small a size still cannot exceed the limit.
            cr.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(32 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n <= 0) break
                    total += n
                    // Going past 10 MiB discards everything read so far; bytes becomes null, the
                    // same as for an unreadable stream.
                    if (total > 10L * 1024 * 1024) return@use null
                    out.write(buffer, 0, n)
                }
                out.toByteArray()
            }
        }.getOrNull()
        // The recorded size prefers the bytes actually read. Otherwise the reported size is kept,
        // and an unknown -1 becomes 0. For example, a failed read with an unknown size gives 0.
        size = bytes?.size?.toLong() ?: if (size < 0) 0L else size
        files.add(SharedFile(title, mime, size, bytes))
    }

    // Files whose bytes are null (too large or unreadable) still reach the parser with their name,
    // type and size.
    val parsed = SharedContentParser.parse(rawText, subject, files, policy, sharedTitle)
    if (rejected.isEmpty()) return parsed
    // SharedContent.copy only replaces the title, so a new instance is built to put these
    // rejections after the parser's own.
    return SharedContent(
        source = parsed.source,
        sharedText = parsed.sharedText,
        title = parsed.title,
        sender = parsed.sender,
        images = parsed.images,
        attachments = parsed.attachments,
        chatText = parsed.chatText,
        chatFileName = parsed.chatFileName,
        rejected = parsed.rejected + rejected,
        warnings = parsed.warnings,
        extraText = parsed.extraText,
        extraLabel = parsed.extraLabel,
    )
}
