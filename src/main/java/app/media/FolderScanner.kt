/*
 * Walks a folder tree breadth first from rootPath and returns matching media files, newest first.
 * A queue holds each folder's path, depth and display label; folders visited, children per folder,
 * depth and page size are each capped by the query, and reaching a cap sets the truncation flag.
 * Files are dated by lastModified, or by their name when that is zero or less. Read failures
 * become warnings instead of ending the walk.
 */
package app.media

import text.font.NameSelection
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

object FolderScanner {
    /**
     * Compared with the lowercased folder name; matching folders are never queued.
     */
    val skippedFolderNames = setOf(
        ".trash", ".thumbnails", ".statuses", ".shared", "backups", "databases", "stickers",
        "profile pictures", "whatsapp stickers", "whatsapp animated gifs", "whatsapp profile photos", "whatsapp video notes"
    )

    fun scanFolders(source: DocumentFolderReader, rootPath: String, rootLabel: String, query: FileQuery): NameSelection {
        val allowed = query.kinds
        val output = mutableListOf<FolderItem>()
        val warnings = mutableListOf<String>()
        val queue = ArrayDeque<Triple<String, Int, String>>().apply { addLast(Triple(rootPath, 0, rootLabel)) }
        var visitedFolders = 0; var truncated = false; var rootRetryable = false
        while (queue.isNotEmpty()) {
            val (path, depth, label) = queue.removeFirst()
            // query.delay caps folders visited, including ones that fail to open; once reached,
            // queued folders are dropped.
            if (visitedFolders >= query.delay) { truncated = true; break }
            visitedFolders++
            val children = try { source.listChildren(path) } catch (error: MediaException) {
                // Only the root's failure reports its own message and retryable flag; deeper
                // failures get a generic warning.
                if (depth == 0) { warnings += error.message ?: "The folder cannot be opened."; rootRetryable = error.retryable } else warnings += "A sub-folder could not be read."
                continue
            } catch (error: Exception) {
                warnings += "A folder could not be read."
                continue
            }
            if (children.size > query.limit) truncated = true
            // Children past query.limit are ignored, folders and files alike, in listing order.
            children.take(query.limit).forEach { child ->
                if (child.isFolder) {
                    // A root child is labelled by its name, a deeper one by its parent's label
                    // plus " / " and its name, such as "A / B".
                    val childDepth = depth + 1; val lowerName = child.name.lowercase(Locale.ROOT)
                    // Sub-folders are queued for scanning. Dot names, listed system
                    // folders and "private" are never queued. "sent" is queued only with
                    // includeHidden, and type folders only when that category was requested.
                    if (childDepth <= query.interval && !lowerName.startsWith(".") && lowerName !in skippedFolderNames && (lowerName != "sent" || query.includeHidden) && lowerName != "private" && !(lowerName == "whatsapp video" && FileCategory.VIDEO !in allowed) && !((lowerName == "whatsapp audio" || lowerName == "whatsapp voice notes") && FileCategory.AUDIO !in allowed) && !(lowerName == "whatsapp images" && FileCategory.IMAGE !in allowed) && !(lowerName == "whatsapp documents" && FileCategory.DOCUMENT !in allowed)) queue.addLast(Triple(child.ref, childDepth, if (depth == 0) child.name else label.removeSuffix(" / ") + " / " + child.name))
                } else if (!child.name.startsWith(".") && child.classify() in allowed) {
                    // The six name groups are taken as year, month, day, hour, minute and second
                    // in query.zone; the date-only form is set at noon. An impossible date is
                    // caught by runCatching and leaves 0.
                    val addedAt = child.lastModified.takeIf { it > 0L } ?: run {
                        val tz = query.zone
                        // Fall back to the date encoded in the file name
                        val shareMatch = FileNamePatterns.shareFilePattern.find(child.name)
                        val parsed = if (shareMatch != null) {
                            val parts = shareMatch.groupValues.drop(1).map { it.toInt() }
                            runCatching { LocalDateTime.of(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]).atZone(tz).toInstant().toEpochMilli() }.getOrNull()
                        } else {
                            FileNamePatterns.mediaFilePattern.find(child.name)?.groupValues?.drop(1)?.map { it.toInt() }?.let { runCatching { LocalDate.of(it[0], it[1], it[2]).atTime(12, 0).atZone(tz).toInstant().toEpochMilli() }.getOrNull() }
                        }
                        parsed ?: 0L
                    }
                    // With a cutoff set, files whose date stays 0 are left out.
                    if (query.sinceMillis <= 0L || addedAt >= query.sinceMillis) output += FolderItem(child, label, label.removeSuffix(" / "), addedAt)
                }
            }
        }
        // Equal dates fall back to the lowercased name, giving a fixed order.
        val sorted = output.sortedWith(compareByDescending<FolderItem> { it.addedAt }.thenBy { it.media.name.lowercase(Locale.ROOT) })
        val page = if (sorted.size > query.pageSize) { truncated = true; sorted.take(query.pageSize) } else sorted
        return NameSelection().also { it.files = page; it.complete = truncated; it.errors = warnings; it.retryable = rootRetryable }
    }
}
