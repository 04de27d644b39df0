package app.assist.state

import app.media.FileCategory
import app.media.FolderItem
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Pairs the pictures and documents seen in a chat with the files of the chat app's folder. Each
 * attachment takes the best folder file of its kind that no earlier attachment took; a document
 * whose [ScreenEntry.dedupeKey] holds the file's name scores 100, otherwise the file's day decides:
 * added today 75, yesterday 50, within the week 30, older files are not offered. Between equals the
 * newest file wins.
 */
internal object CopyMatcher {
    fun findCopies(post: List<ScreenEntry>, files: List<FolderItem>, nowMs: Long, zone: ZoneId): List<CopyMatch> {
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val taken = HashSet<String>()
        return post.mapNotNull { att ->
            files.filter { it.media.ref !in taken && kindOf(it) == att.kind }
                .map { f ->
                    val named = att.kind == MediaKind.DOCUMENT && f.media.name.isNotBlank() &&
                        att.dedupeKey.contains(f.media.name, ignoreCase = true)
                    val days = ChronoUnit.DAYS.between(Instant.ofEpochMilli(f.addedAt).atZone(zone).toLocalDate(), today)
                    val position = when {
                        named -> 100
                        days <= 0L -> 75
                        days == 1L -> 50
                        days < 7L -> 30
                        else -> 0
                    }
                    CopyMatch(f, att, position, if (named) "Same name" else "")
                }
                .filter { it.position > 0 }
                .maxWithOrNull(compareBy<CopyMatch>({ it.position }, { it.file.addedAt }))
                ?.also { taken += it.file.media.ref }
        }
    }

    private fun kindOf(f: FolderItem): MediaKind? = when (f.media.classify()) {
        FileCategory.IMAGE -> MediaKind.IMAGE
        FileCategory.DOCUMENT -> MediaKind.DOCUMENT
        else -> null
    }
}
