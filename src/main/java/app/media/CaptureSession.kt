package app.media

import app.assist.state.NoiseLineDetector
import outbox.DraftUtils
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The screens and files of one capture in progress. All reads and writes of the lists go
 * through [lock].
 */
class CaptureSession (
	val id: String = "mc" + DraftUtils.randomHex(10),
	private val nameSupplier: () -> String = { UUID.randomUUID().toString() }
) {
	val lock = Any()
	private val screens: MutableList<MediaItem> = ArrayList()
	@JvmField val files: MutableList<PendingAttachment> = ArrayList()

	/** Texts waiting to be added; carried into the snapshot alongside the screens, and counted by [isEmpty]. */
	val pendingFiles: MutableList<String> = ArrayList()

	var uploadTask: kotlinx.coroutines.Job? = null

	// Called after every change; copy-on-write so notifying needs no lock.
	val listeners = CopyOnWriteArrayList<() -> Unit>()

	/**
	 * Bumped on every change so [cachedSnapshot] knows when it is stale. Guarded by [lock].
	 */
	private var version = 0

	/** Lazily built snapshot, cached by [version] so repeated reads between edits reuse it. Guarded by [lock]. */
	private var cachedSnapshot: Pair<Int, ShareContent>? = null

	/**
	 * Set once a save has started; adding screens or files is refused from then on.
	 */
	@Volatile var saving = false

	/**
	 * Tag built from "mc", the first letters and digits of [id], and "a".
	 */
	@Volatile var sessionTag: String = "mc" + id.filter { it.isLetterOrDigit() }.take(12) + "a"

	/** When the session began. */
	@Volatile var createdAt: Long = System.currentTimeMillis()
		private set

	/** When the session last changed. */
	@Volatile var updatedAt: Long = createdAt

	@Volatile var scrollDirection: ScrollDirection = ScrollDirection.AUTO

	// ---- add -------------------------------------------------------------------------

	/**
	 * Adds one screen, at the end or at the start depending on which neighbour its lines
	 * overlap and on [at], and reports where it landed.
	 */
	fun addScreen(text: String, jpeg: ByteArray, at: ScrollDirection, timestamp: Long, compressed: Boolean): Notice {
		synchronized(lock) {
			if (saving) return Notice(CaptureStatus.LOCKED, "Saving has started. Finish or retry the save first.")
			if (jpeg.isEmpty()) return Notice(CaptureStatus.EMPTY_IMAGE, "Nothing was captured. Try again.")
			// The count and size limits are checked before the hash, so an oversized repeat is
			// refused as too big rather than as a duplicate.
			if (screens.size >= 12) {
				return Notice(CaptureStatus.LIMIT_SCREENS, "A capture can have at most 12 screens. Save this one first, then start another.")
			}
			// 12582912 bytes is 12 MB, which is what the message shows.
			if (jpeg.size > 12582912L) {
				return Notice(CaptureStatus.TOO_BIG, "This screenshot is larger than ${12582912L / 1024 / 1024} MB.")
			}
			// 31457280 bytes is 30 MB; screens count by their thumbnail size.
			if (getTotalSize() + jpeg.size > 31457280L) {
				return Notice(CaptureStatus.LIMIT_TOTAL_SIZE, "The attachments are already near ${31457280L / 1024 / 1024} MB in total. Remove something first.")
			}

			// Exact-duplicate guard: a screen whose SHA-256 matches one already queued is not added.
			val incomingHash = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
			screens.firstOrNull { it.sha256 == incomingHash }?.let { dup ->
				return Notice(CaptureStatus.DUPLICATE_IMAGE, "This is the same picture as screen ${screens.indexOf(dup) + 1}. Scroll first, then capture again.")
			}

			val cleanText = truncateGrapheme(20000, text.replace("\r", ""))
			val item = MediaItem(nameSupplier(), timestamp, cleanText, jpeg, incomingHash, compressed)
			val position: Position
			val overlap: LineOverlap?
			if (screens.isEmpty()) {
				screens.add(item)
				position = Position.END
				overlap = null
			} else {
				// The new screen is compared with the current last screen (joining at the end)
				// unless scrolling UP, and with the current first screen (joining at the start)
				// unless scrolling DOWN.
				val incoming = splitLines(cleanText)
				// Arguments run upper screen first, lower second, the same order [buildSnapshot]
				// uses, so the last screen comes before the incoming one here.
				val upOverlap = if (at != ScrollDirection.UP) diffTextLines(splitLines(screens.last().text), incoming)
					else LineOverlap.NONE
				// Here the incoming screen is the upper one and the current first screen the lower
				// one.
				val downOverlap = if (at != ScrollDirection.DOWN) diffTextLines(incoming, splitLines(screens.first().text))
					else LineOverlap.NONE
				// With overlap at both ends the higher score decides; a tie goes to the start only when scrolling UP.
				val atStart = if (upOverlap.hasOverlap && downOverlap.hasOverlap) {
					// Up must be beaten by more than 1e-9, so scores 0.8 vs 0.8 tie and go to the
					// start only when scrolling UP, while 0.8 vs 0.8000000001 stays at the end.
					downOverlap.score > upOverlap.score + 1e-9 || (downOverlap.score == upOverlap.score && at == ScrollDirection.UP)
				} else {
					// With overlap on one side only, that side wins; with none, the screen goes to
					// the start only when scrolling UP.
					downOverlap.hasOverlap || (!upOverlap.hasOverlap && at == ScrollDirection.UP)
				}
				if (atStart) {
					position = Position.START
					screens.add(0, item)
					overlap = downOverlap
				} else {
					position = Position.END
					screens.add(item)
					overlap = upOverlap
				}
			}
			// This bumps [version] before the snapshot below is built, so it cannot return the
			// cached snapshot from before this screen was added.
			notifyListeners()
			// One-based; a screen inserted at the start is always slot 1.
			val slot = screens.indexOf(item) + 1

			// Lines of the new screen that the transcript keeps and that the classifier does not ignore.
			val entry = buildSnapshot().screens.first { it.id == item.id }
			val newLines = entry.lines.count { !isIgnorable(it) }

			// The first screen has nothing to overlap, and blank text has no lines to match, so
			// neither is reported as a gap.
			val status = when {
				screens.size == 1 -> CaptureStatus.ADDED
				overlap != null && overlap.hasOverlap ->
					if (newLines == 0) CaptureStatus.ADDED_NOTHING_NEW else CaptureStatus.ADDED
				cleanText.isBlank() -> CaptureStatus.ADDED
				else -> CaptureStatus.ADDED_NO_OVERLAP
			}
			val message = when (status) {
				CaptureStatus.ADDED_NO_OVERLAP -> "Added as screen $slot. It shares no lines with the neighbouring screen - you may have scrolled past something."
				CaptureStatus.ADDED_NOTHING_NEW -> "Added as screen $slot. Its text is already covered by the other screens; the picture is kept."
				else -> "Added as screen $slot."
			}
			return Notice(status, message, item, position)
		}
	}

	// Callers hold [lock], since [version] is guarded by it.
	fun notifyListeners() {
		version++
		updatedAt = System.currentTimeMillis()
		for (listener in listeners) {
			// A throwing listener is skipped, so the rest still run and the change still stands.
			runCatching { listener() }
		}
	}

	// ---- file ------------------------------------------------------------------------

	/**
	 * Adds a file unless it is a duplicate, breaks a limit, or [validate] returns a reason
	 * to refuse it.
	 *
	 * Two files are the same when both carry a hash and the hashes match; otherwise when they
	 * share a path, or a positive size together with name and [PendingAttachment.createdAt].
	 */
	fun addFile(file: PendingAttachment, validate: (PendingAttachment) -> String?): ImportOutcome {
		synchronized(lock) {
			if (saving) return ImportOutcome("Saving has started. Finish or retry the save first.", false, false)
			val file = when {
				file.hash != null -> file
				// A missing hash is filled in from the data here so the duplicate check below can
				// compare hashes.
				file.data != null -> file.withHash(MessageDigest.getInstance("SHA-256").digest(file.data).joinToString("") { "%02x".format(it) })
				else -> file
			}
			val payloadHash = file.hash
			// If either side lacks a hash, matching falls back to path, or to size, name and
			// creation time; a size of zero or less never matches that way.
			val existing = files.firstOrNull {
				if (it.hash != null && payloadHash != null) it.hash == payloadHash
				else (it.path != null && it.path == file.path)
					|| (it.size > 0L && it.size == file.size && it.name == file.name && it.createdAt == file.createdAt)
			}
			// A duplicate returns the same second flag as a successful add, with the third flag
			// set.
			if (existing != null) return ImportOutcome("${file.name} is already in this capture.", true, true)

			if (files.size >= 20) return ImportOutcome("At most 20 files can be attached to one capture.", false, false)
			if (file.size > 26214400L) return ImportOutcome("${file.name}: larger than ${26214400L / 1024 / 1024} MB.", false, false)
			// A negative size counts as 0, both here and in [getTotalSize].
			if (getTotalSize() + (if (file.size < 0L) 0L else file.size) > 31457280L) {
				return ImportOutcome("${file.name}: the attachments would pass ${31457280L / 1024 / 1024} MB in total.", false, false)
			}

			// The caller's check runs last, after the duplicate check and the built-in limits.
			validate(file)?.let { return ImportOutcome(it, false, false) }

			// An empty id gets a fresh name, and a modifiedAt of 0 counts as unset and becomes
			// now.
			val item = file.copy(
				id = if (file.id.isEmpty()) nameSupplier() else file.id,
				name = file.name,
				mime = file.mime,
				size = file.size,
				source = file.source,
				path = file.path,
				data = file.data,
				createdAt = file.createdAt,
				modifiedAt = if (file.modifiedAt != 0L) file.modifiedAt else System.currentTimeMillis(),
				hash = file.hash ?: file.data?.let { data ->
					MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
				}
			)
			files.add(item)
			notifyListeners()
			return ImportOutcome("${file.name} added.", true, false)
		}
	}

	fun getFileCount(): Int {
		synchronized(lock) {
			return files.size
		}
	}

	/** Defensive copies: a caller must keep seeing the capture it started against. */
	fun getFiles(): List<PendingAttachment> {
		synchronized(lock) {
			return files.toList()
		}
	}

	fun getScreenCount(): Int {
		synchronized(lock) {
			return screens.size
		}
	}

	fun screens(): List<MediaItem> {
		synchronized(lock) {
			return screens.toList()
		}
	}

	/** [getTotalSize] under the name the attachments card reads. */
	val totalBytes: Long get() = getTotalSize()

	fun getTotalSize(): Long {
		synchronized(lock) {
			var total = 0L
			for (screen in screens) total += screen.jpeg.size.toLong()
			for (file in files) total += if (file.size >= 0) file.size else 0L
			return total
		}
	}

	fun isEmpty(): Boolean {
		synchronized(lock) {
			return screens.isEmpty() && files.isEmpty() && pendingFiles.isEmpty()
		}
	}

	/**
	 * A consistent snapshot of the screens' merged transcript and the pending files, taken
	 * under one lock.
	 */
	fun getSnapshot(): ShareContent {
		synchronized(lock) {
			return buildSnapshot()
		}
	}

	/**
	 * Builds the snapshot, or returns the cached one if nothing changed since. Lines a screen
	 * shares with the previous one are dropped, and the callers must hold [lock].
	 */
	fun buildSnapshot(): ShareContent {
		// Valid only while no change has bumped [version]; every mutation must bump it.
		val cached = cachedSnapshot
		if (cached != null && cached.first == version) {
			return cached.second
		}
		val screenList = screens.toList()
		val pending = pendingFiles.toList()
		val lines = screenList.map { screen -> screen.text.replace("\r", "").split("\n").map { it.trim() } }

		// skip[i] is the number of leading lines of screen i that screen i-1 already shows.
		val skip = IntArray(screenList.size)
		val replacements = ArrayList<Map<Int, String>>()
		val prefixes = ArrayList<List<String>>()
		val overlaps = ArrayList<LineOverlap?>()
		for (index in screenList.indices) {
			if (index == 0) {
				overlaps.add(null)
				prefixes.add(emptyList())
				replacements.add(emptyMap())
			} else {
				val overlap = diffTextLines(lines[index - 1], lines[index])
				overlaps.add(overlap)
				if (overlap.hasOverlap) {
					skip[index] = overlap.firstNewLine
					prefixes.add(overlap.prefixLines)
					replacements.add(overlap.replacements)
				} else {
					prefixes.add(emptyList())
					replacements.add(emptyMap())
				}
			}
		}

		val entries = ArrayList<ScreenTranscript>()
		for (index in screenList.indices) {
			val merged = ArrayList<String>()
			merged.addAll(prefixes[index])
			var own = lines[index].drop(skip[index])
			val next = overlaps.getOrNull(index + 1)
			if (next != null) {
				val overlapStart = next.overlapStart
				// overlapStart indexes the full lines, but own has already lost skip lines; with
				// skip 2 and overlapStart 7, the tail starts at own[5].
				if (next.hasOverlap && overlapStart > skip[index]) {
					// In the part the next screen repeats, only lines the classifier does not ignore stay.
					val tail = own.subList((overlapStart - skip[index]).coerceIn(0, own.size), own.size)
					val head = own.subList(0, (overlapStart - skip[index]).coerceIn(0, own.size))
					own = head + tail.filterNot { isIgnorable(it) }
				}
			}
			merged.addAll(own)
			if (index + 1 < screenList.size) {
				// Keys index the full lines; with key 5, skip 2 and one prefix line, merged[4] is
				// replaced. Keys that fall outside are ignored.
				for ((key, value) in replacements[index + 1]) {
					val offset = key - skip[index]
					val target = prefixes[index].size + offset
					if (offset >= 0 && target >= 0 && target < merged.size) {
						merged[target] = value
					}
				}
			}
			val screenId = screenList[index].id
			// Runs of blank lines collapse to one, and trailing blanks go.
			val cleaned = ArrayList<String>()
			// Leading blank lines are dropped too, since nothing precedes them.
			for (line in merged) {
				if (line.isBlank()) {
					if (cleaned.isNotEmpty() && !cleaned.last().isBlank()) cleaned.add("")
				} else {
					cleaned.add(line)
				}
			}
			while (cleaned.isNotEmpty() && cleaned.last().isBlank()) {
				cleaned.removeAt(cleaned.size - 1)
			}
			entries.add(ScreenTranscript(screenId, index + 1, cleaned, overlaps[index]))
		}
		val content = ShareContent(entries, pending)
		cachedSnapshot = Pair(version, content)
		return content
	}

	/** Status-bar or app-chrome noise, or the "Type a message" prompt: not part of a transcript. */
	private fun isIgnorable(line: String): Boolean = NoiseLineDetector.isNoiseLine(line) || NoiseLineDetector.isStatusLine(line)

	/** Replaces the whole state, without notifying the listeners. */
	fun restore(
		screens: ArrayList<MediaItem>,
		files: ArrayList<PendingAttachment>,
		pendingFiles: List<String>,
		sessionTag: String,
		saving: Boolean,
		createdAt: Long,
		scroll: ScrollDirection
	) {
		synchronized(lock) {
			// Contents are replaced in place; the list objects stay the same.
			this.screens.clear()
			this.screens.addAll(screens)
			this.files.clear()
			this.files.addAll(files)
			this.pendingFiles.clear()
			this.pendingFiles.addAll(pendingFiles)
			this.sessionTag = sessionTag
			this.saving = saving
			this.createdAt = createdAt
			scrollDirection = scroll
			// Drops the cached snapshot without telling the listeners.
			version++
		}
	}

	/** The files added so far (a copy taken under the lock). */
	fun entries(): List<PendingAttachment> = synchronized(lock) { files.toList() }

	/** The files, as the payload builder walks them ([getFiles]). */
	fun currentFiles(): List<PendingAttachment> = getFiles()

	/** The merged transcript the payload's title and text come from ([getSnapshot]). */
	fun summary(): ShareContent = getSnapshot()

	/** Closed to changes once saving started (the attachments card's screen removal checks it under [lock]). */
	val isClosed: Boolean get() = saving

	/** The screens, changed only under [lock] (the card's removal filters them by id). */
	val entries: MutableList<MediaItem> get() = screens

	/** [notifyListeners] under the name the card's removal calls after a change. */
	fun onEntriesChanged() = notifyListeners()
}
