/*
 * Provides the media helpers for a capture flow. It turns picked folder items and shared files
 * into capture-session attachments, judges a chosen document tree, and filters file lists and
 * formats names and sizes for display. The largest part aligns two chat texts: diffTextLines
 * parses the tail of one and the head of the other, scores every line pair with scoreLinePair, and
 * runs a dynamic-programming alignment over those scores to find where the texts overlap.
 */
package app.media

import app.attachment.SharedFile
import app.capture.model.FileTypes
import app.ui.ResultDispatcher
import app.util.MimeUtil
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Builds draft attachments from folder items.
 */
internal fun buildDrafts(draft: CaptureSession, selected: List<FolderItem>, kind: PickKind, picker: (Any?) -> Any?): List<ImportOutcome> = selected.map { item ->
    draft.addFile(
        PendingAttachment(
        name = item.media.name,
        mime = item.media.mime
            .ifBlank { FileTypes.mimeTypeFor(item.media.name) },
        size = item.media.size,
        source = kind,
        path = item.media.ref,
        createdAt = item.addedAt,
    ),
    { picker(it) as String? },
)
}

/**
 * Imports one shared file into session and tallies the outcome in the caller's counters and
 * failure list, so a batch of shares can be summarized afterwards. A file whose bytes are null is
 * reported as a failure and never reaches the session.
 */
internal fun importSharedFile(session: CaptureSession, rejected: Ref.IntRef, duplicates: Ref.IntRef, failures: ArrayList<String>, validator: AttachmentValidator, shared: SharedFile) {
    val bytes = shared.bytes
    if (bytes == null) {
        // A name made only of digits is no readable name, so the generic label is used.
        val label = shared.name.trim().takeIf { it.isNotEmpty() && !it.all(Char::isDigit) }
        failures += (label ?: "A shared file") + " could not be opened. Share it again from the other app."
        return
    }
    // The MIME type is detected from the name, the declared type and the content, and that one
    // value feeds both the normalized name and the attachment.
    val mime = MimeUtil.detectMimeType(shared.name, shared.mimeType, bytes)
    val result = session.addFile(
        PendingAttachment(
            name = FileNames.normalizedName(shared.name, mime),
            mime = mime,
            size = bytes.size.toLong(),
            source = PickKind.SHARE,
            data = bytes,
        ),
        { validator.validate(it.size, it.name, it.mime) },
    )
    // alreadyThere must be tested first, because a file already in the capture also reports
    // inCapture and would otherwise be counted in duplicates. A file already there bumps rejected,
    // one taken now bumps duplicates, and any other outcome adds its message to failures.
    when {
        result.alreadyThere -> rejected.element += 1
        result.inCapture -> duplicates.element += 1
        else -> failures += result.message
    }
}

/**
 * Cuts value to at most limit chars without leaving a combining mark, low surrogate or joiner
 * orphaned at the cut. Strings already short enough come back untouched, and a non-positive limit
 * gives an empty string.
 */
internal fun truncateGrapheme(limit: Int, value: String): String {
    if (value.length <= limit) return value
    if (limit <= 0) return ""
    var i = limit
    while (i > 0) {
        val cur = value[i]
        val type = Character.getType(cur)
        if (type == Character.NON_SPACING_MARK.toInt()
            || type == Character.COMBINING_SPACING_MARK.toInt()
            || type == Character.ENCLOSING_MARK.toInt()
            || cur.isLowSurrogate() || cur == 0x200D.toChar() || cur == 0x200C.toChar()
            || value[i - 1] == 0x0ACD.toChar() || value[i - 1] == 0x094D.toChar()
            || value[i - 1] == 0x09CD.toChar() || value[i - 1] == 0x0A4D.toChar()
            || value[i - 1] == 0x200D.toChar()
        ) i-- else break
    }
    // The final trimEnd can make the result shorter than the cut point.
    return value.substring(0, i).trimEnd() + ""
}

/**
 * Maps a document-tree id to its source, a verdict and a user message. The id is lowercased first,
 * and only the part after the first ':' is treated as the folder path.
 */
internal fun classifyFolder(treeName: String): Triple<MediaSource, FolderVerdict, String> {
    val normalized = treeName.trim().lowercase(Locale.ROOT)
    // Folder path after the ':' of the tree id; empty when there is none.
    val path = normalized.substringAfter(':', "")
    // The business package and the "whatsapp business" prefix are checked first, since
    // "com.whatsapp" and "whatsapp" would also match them.
    val kind = when {
        "com.whatsapp.w4b" in normalized
            || path.startsWith("whatsapp business") -> MediaSource.WHATSAPP_BUSINESS
        "com.whatsapp" in normalized || path.startsWith("whatsapp") -> MediaSource.WHATSAPP
        path == "download" || path.startsWith("download/") -> MediaSource.DOWNLOADS
        else -> MediaSource.FOLDER
    }
    val label = kind.label
    // Roots and the shared Android folders are rejected before the source is considered. Even a
    // WhatsApp tree id with nothing after ':' is TOO_BROAD.
    if (path.isEmpty() || path == "android"
        || path == "android/media" || path == "android/data"
        || path == "android/obb"
    ) return Triple(
        kind,
        FolderVerdict.TOO_BROAD,
        "That folder is too wide. Choose the WhatsApp Media folder itself " +
            "(Android > media > com.whatsapp > WhatsApp > Media).",
    )
    return when (kind) {
        MediaSource.WHATSAPP, MediaSource.WHATSAPP_BUSINESS -> {
            // The Android/media/ prefix is removed first so its own "/media/" does not count.
            // Example: "android/media/com.whatsapp/whatsapp" is OK, while
            // "android/media/com.whatsapp/whatsapp/media/whatsapp images" is GOOD.
            val hasMediaSegment = path.endsWith("/media")
                || "/media/" in path.removePrefix("android/media/")
                || path.endsWith("documents")
                || path.endsWith("images")
                || path.endsWith("audio")
            if (hasMediaSegment) {
                Triple(
                    kind,
                    FolderVerdict.GOOD,
                    "$label files can now be listed.",
                )
            } else {
                Triple(
                    kind,
                    FolderVerdict.OK,
                    "$label folder chosen. If no files show up, " +
                        "choose its Media folder.",
                )
            }
        }

        MediaSource.DOWNLOADS -> Triple(
            kind,
            FolderVerdict.GOOD,
            "Downloads can now be listed.",
        )

        MediaSource.FOLDER -> Triple(
            kind,
            FolderVerdict.OK,
            "Folder chosen.",
        )
    }
}

/**
 * Keeps items that pass all three filters. An empty kinds set, a non-positive fromMs or a blank
 * query switches that filter off, and the name search is a case-insensitive substring match.
 */
internal fun filterFiles(files: List<FolderItem>, kinds: Set<*>, fromMs: Long, query: String): List<FolderItem>
{
    val search = query.trim().lowercase()
    return files.filter {
        (kinds.isEmpty() || it.media.classify() in kinds)
            && (fromMs <= 0 || it.addedAt >= fromMs)
            && (search.isEmpty() || it.media.name.lowercase().contains(search))
    }
}

/**
 * Removes every carriage return, so CRLF endings become plain breaks, and trims only trailing
 * whitespace. An empty text gives one empty line.
 */
internal fun splitLines(text: String): List<String> = text
    .replace("\r", "")
    .split("\n")
    .map { it.trimEnd() }


// Scores how likely two chat lines are the same line; NO_MATCH when they differ.
internal fun scoreLinePair(a: TextLine, b: TextLine): Measurement
{
    val textA = a.core
    val textB = b.core
    val forwardedB = b.isForwarded
    // The deleted and forwarded flags must agree. Forwarded pairs match only on identical core
    // text, and two deleted lines never match.
    if (a.isDeleted != b.isDeleted) return NO_MATCH
    if (a.isForwarded != forwardedB) return NO_MATCH
    if (a.isForwarded && forwardedB) {
        return if (textA == textB) {
            Measurement(
            1.0,
            false,
            )
        } else {
            NO_MATCH
        }
    }
    if (a.isDeleted) return NO_MATCH

    // Hard gate: two lines with different times are never the same line.
    val timeA = a.time
    val timeB = b.time
    // Differing times still pass when they agree once an am/pm suffix is removed and only one of
    // them had the suffix. Example: "9:05pm" vs "9:05" passes, but "9:05am" vs "9:05pm" does not.
    if (timeA != null && timeB != null && timeA != timeB) {
        val timeValueA = timeA.removeSuffix("am").removeSuffix("pm")
        val timeValueB = timeB.removeSuffix("am").removeSuffix("pm")
        if (timeValueA != timeValueB || (timeA != timeValueA && timeB != timeValueB)) {
            return NO_MATCH
        }
    }
    // Only the first 300 chars of each line are compared, so long lines that agree there score
    // 1.0.
    val cleanA = textA.take(300)
    val cleanB = textB.take(300)
    if (cleanA == cleanB) return Measurement(
        1.0,
        false,
    )

    // Bounded edit distance. Both sides are already capped (take(300)),
    // so lengths here are bounded by a constant.
    val visibleA = ChatLineParser.countVisibleChars(cleanA)
    val visibleB = ChatLineParser.countVisibleChars(cleanB)
    val shorter = minOf(visibleA, visibleB)
    val longer = maxOf(visibleA, visibleB)
    if (shorter < 4) return NO_MATCH // very short lines are too ambiguous to fuzzy-match

    // Once the shorter side has at least 10 visible chars, a line equal to the other with text
    // added before or after scores a fixed 0.85. Which side is shorter for the containment test is
    // chosen by raw length.
    if (shorter >= 10 && longer > shorter) {
        val pair = if (cleanA.length <= cleanB.length) cleanA to cleanB else cleanB to cleanA
        val short = pair.first
        val long = pair.second
        if (long.startsWith(short) || long.endsWith(short)) {
            return Measurement(
                0.85,
                cleanB.length > cleanA.length,
            )
        }
    }
    // The distance budget is 20% of the longer visible count, at least 1. Example: 50 visible
    // chars allow 10 edits, and a distance of 3 between raw lengths 40 and 42 scores 1 - 3/42,
    // about 0.93.
    val maxDist = maxOf(1, (longer * 0.2).toInt())
    val dist = ChatLineParser.boundedEditDistance(maxDist, cleanA, cleanB)
    if (dist > maxDist) return NO_MATCH
    val value = 1.0 - dist.toDouble() / cleanA.length.coerceAtLeast(cleanB.length)
    
    return Measurement(
        value,
        cleanB.length > cleanA.length,
    )
}

/**
 * Shortens name to maxChars by keeping its last third and a grapheme-safe head joined by an
 * ellipsis; limits under 8 return the name unchanged. Example: "holiday_photo_final.jpeg" (24
 * chars) at 12 gives "holiday…jpeg".
 */
internal fun ellipsizeName(maxChars: Int, name: String): String = if (name.length <= maxChars || maxChars < 8) {
    name
} else {
    val tail = name.takeLast(maxChars / 3)
    val head = name.dropLast(tail.length)
    truncateGrapheme(maxChars - tail.length - 1, head) + "\u2026" + tail
}

/**
 * Finds where chat text B continues text A by aligning the last 80 lines of A with the first 80 of
 * B. It reports the matched span, uncertain matches and B lines with no counterpart in A.
 */
internal fun diffTextLines(aText: List<String>, bText: List<String>): LineOverlap
{
    if (aText.isEmpty() || bText.isEmpty()) {
        return LineOverlap.NO_OVERLAP
    }

    // Bound both windows: the tail of A and the head of B.
    val aStart = maxOf(0, aText.size - 80)
    val aWindow = ChatLineParser.buildLines(
        aText.subList(aStart, aText.size),
    )
    val bWindow = ChatLineParser.buildLines(
        bText.subList(0, minOf(bText.size, 80)),
    )
    if (aWindow.isEmpty() || aWindow.none { !it.isDeleted }) return LineOverlap.NO_OVERLAP
    if (bWindow.isEmpty() || bWindow.none { !it.isDeleted }) return LineOverlap.NO_OVERLAP
    val matrix = Array(aWindow.size + 1) {
        DoubleArray(bWindow.size + 1)
    }
    val back = Array(aWindow.size + 1) {
        ByteArray(bWindow.size + 1)
    }
    // Only pairs with a positive score are stored; a null entry means the diagonal step is not
    // allowed at that cell.
    val scores = Array(aWindow.size) { arrayOfNulls<Measurement>(bWindow.size) }
    for (i in aWindow.indices) {
        for (j in bWindow.indices) {
            val score = scoreLinePair(aWindow[i], bWindow[j])
            if (score.value > 0.0) {
                scores[i][j] = score
            }
        }
    }
    // Gap costs: deleted lines are free, lines near the seam are cheap.
    for (j in 1..bWindow.size) {
        // Example: three undeleted B lines skipped before any A line leave matrix[0][3] at -0.45.
        matrix[0][j] = matrix[0][j - 1] -
            (if (bWindow[j - 1].isDeleted) 0.0 else if (j - 1 < 4) 0.15 else 0.5)
        back[0][j] = 3 // 3 = left
    }
    for (i in 1..aWindow.size) {
        // Column 0 is zero on every row, so any number of leading A lines can be skipped for free;
        // its back value 0 ends the traceback.
        matrix[i][0] = 0.0
        back[i][0] = 0
        for (j in 1..bWindow.size) {
            // Skipping an A line is cheap only among the last four lines of the window, the side
            // next to the seam.
            var best = matrix[i - 1][j] -
                (if (aWindow[i - 1].isDeleted) 0.0 else if (i - 1 >= aWindow.size - 4) 0.15 else 0.5)
            var dir = 2 // 2 = up
            val left = matrix[i][j - 1] -
                (if (bWindow[j - 1].isDeleted) 0.0 else if (j - 1 < 4) 0.15 else 0.5)
            if (left > best) {
                best = left
                dir = 3
            }
            val pair = scores[i - 1][j - 1]
            if (pair != null) {
                val diag = matrix[i - 1][j - 1] + minOf(
                    aWindow[i - 1].weight,
                    bWindow[j - 1].weight,
                ) * pair.value
                // On a tie the diagonal wins, and left beats up only when strictly higher, so
                // matches are preferred over gaps.
                if (diag >= best) {
                    best = diag
                    dir = 1 // 1 = diagonal
                }
            }
            matrix[i][j] = best
            back[i][j] = dir.toByte()
        }
    }

    // Free end gap: pick the best final cell on the last row.
    var bestEnd = matrix[aWindow.size][0]
    // Only the last row is searched, so the alignment must run to the end of the A window while
    // trailing B lines cost nothing. The 1e-9 margin keeps the earliest j on near ties.
    var bestI = aWindow.size
    var bestJ = 0
    for (j in 1..bWindow.size) {
        if (matrix[aWindow.size][j] > bestEnd + 1e-9) {
            bestEnd = matrix[aWindow.size][j]
            bestI = aWindow.size
            bestJ = j
        }
    }

    val matched = mutableListOf<IntArray>()
    var i = bestI
    var j = bestJ
    // Follows back from the chosen cell and prepends each diagonal cell, giving matches in order
    // from first to last; it stops on reaching column 0.
    while (i > 0 || j > 0) {
        val dir = back[i][j].toInt()
        if (dir == 1) {
            matched.add(0, intArrayOf(i - 1, j - 1))
            i--
            j--
        } else if (dir == 2) {
            i--
        } else if (dir == 3) {
            j--
        } else {
            break
        }
    }
    if (matched.isEmpty()) return LineOverlap.NO_OVERLAP

    val realPairs = matched.filter { !aWindow[it[0]].isDeleted }
    var matchedWeight = 0.0
    for (pair in matched) {
        // Each pair adds the smaller of its two line weights times its score, the same gain its
        // diagonal step added.
        matchedWeight += minOf(aWindow[pair[0]].weight, bWindow[pair[1]].weight) * scores[pair[0]][pair[1]]!!.value
    }

    // Too little matched for the anchor to be trusted.
    if (realPairs.isEmpty() || matchedWeight < 1.0 || bestEnd < 0.5) return LineOverlap.NO_OVERLAP

    // The overlap covers B up to the last matched line. Within it, collect
    // the uncertain matches and the B lines that have no counterpart in A.
    val overlapEnd = matched.last()[1] + 1
    val uncertain = linkedMapOf<Int, String>()
    for (pair in realPairs) {
        val score = scores[pair[0]][pair[1]]!!
        if (score.valid && score.value < 1.0) {
            // Keys are positions in the full A list, with the window offset added back, and values
            // are the B text at the same index.
            uncertain[pair[0] + aStart] = bText[pair[1]]
        }
    }

    val matchedInB = matched.map { it[1] }.toSet()
    val start = matched.first()[1]
    val missing = mutableListOf<String>()
    // Only B lines between the first and last match are checked. Deleted lines and those under 4
    // core chars are ignored.
    for (idx in start until overlapEnd) {
        if (idx in matchedInB || bWindow[idx].isDeleted || bWindow[idx].core.length < 4) continue
        val existsInQuery = aWindow.any { scoreLinePair(it, bWindow[idx]).value > 0 }
        if (existsInQuery) continue
        // A line within 45% edit distance of an A line counts as present. Example: lines of 20
        // chars allow up to 9 edits, while pairs whose longer side is under 8 chars never count as
        // close.
        val closeToQuery = aWindow.any {
            val longest = maxOf(it.core.length, bWindow[idx].core.length)
            if (it.isDeleted || longest < 8 || bWindow[idx].isDeleted) {
                false
            } else {
                val limit = (longest * 0.45).toInt()
                ChatLineParser.boundedEditDistance(limit, it.core.take(300), bWindow[idx].core.take(300)) <= limit
            }
        }
        if (closeToQuery) continue
        missing.add(bText[idx])
    }

    // GOOD needs a matched weight of at least 2.0 or at least three matched pairs; otherwise the
    // anchor is WEAK.
    val quality = if (matchedWeight >= 2.0 || realPairs.size >= 3) {
        Comparator2.GOOD
    } else {
        Comparator2.WEAK
    }

    // The fourth value is the index in the full A list just after the last matched A line.
    return LineOverlap(
        quality,
        bestEnd,
        overlapEnd,
        aStart + matched.last()[0] + 1,
        uncertain,
        missing,
    )
}

/**
 * KB values are truncated by integer division and MB values use one decimal with a dot. Example:
 * 1536 gives "1 KB" and 1572864 gives "1.5 MB"; negative sizes give an empty string.
 */
internal fun humanSize(bytes: Long): String = when {
    bytes < 0 -> ""
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "${String.format(java.util.Locale.ENGLISH, "%.1f", bytes / (1024.0 * 1024.0))} MB"
}

/** The attach controller waiting for the attach picker's result (AttachPickActivity); null while none is. */
@Volatile
internal var database: ResultDispatcher? = null

/** A picker result that arrived while no controller was waiting; a later one replaces it. */
@Volatile
internal var chatSettings: ModeItems? = null

/**
 * Its zero value keeps diffTextLines from storing the pair in its score table.
 */
private val NO_MATCH = Measurement(
    0.0,
    false,
)

/** [bytes] as a short size text ([humanSize]), as the match panel calls it on [MediaUtils]. */
fun MediaUtils.formatFileSize(bytes: Long): String = humanSize(bytes)
