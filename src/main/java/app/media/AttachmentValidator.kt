package app.media

import app.capture.model.AttachmentLimits
import app.capture.model.FileTypes
import java.util.Locale

/**
 * Validates proposed attachments against the attachment limits, the audio flag and the
 * blocked extensions.
 */
class AttachmentValidator(
	private val limits: AttachmentLimits,
	private val allowsAudio: Boolean,
	private val blockedExtensions: Set<String>
	) {
	/**
	 * Returns why a file with this size, name and mime type may not be attached, or null if it may.
	 */
	fun validate(size: Long, name: String, mime: String): String? {
		val extension = FileTypes.extensionOf(name)
		// Blocked extensions are refused before any size or type check.
		if (extension in blockedExtensions) return "$name: file type .$extension is not allowed."

		// With audio allowed, audio/* joins a non-empty allowlist that lacks it.
		val allowedMime = if (allowsAudio && limits.allowedMime.isNotEmpty() && "audio/*" !in limits.allowedMime)
			limits.allowedMime + "audio/*" else limits.allowedMime

		FileTypes.checkAllowed(name)?.let { return it }
		// This 25 MB cap holds whatever [AttachmentLimits.maxMb] says.
		if (size > 26214400L) return "$name: larger than 25 MB."

		val maxMb = limits.maxMb
		// A maxMb below 1 is treated as 1 MB, that is 1048576 bytes.
		if (size > maxMb.coerceAtLeast(1).toLong() * 1024 * 1024) return "$name: larger than $maxMb MB."

		if (allowedMime.isNotEmpty()) {
			// A blank mime type falls back to the type guessed from the name.
			val type = (if (mime.isBlank()) FileTypes.mimeTypeFor(name) else mime).lowercase(Locale.ROOT)
			// "type/*" entries match by prefix, the others exactly.
			val allowed = allowedMime.any { entry ->
				if (entry.endsWith("/*")) type.startsWith(entry.dropLast(1))
				else type == entry.lowercase(Locale.ROOT)
			}
			if (!allowed) return "$name: type ${if (type.isEmpty()) "unknown" else type} is not allowed."
		}
		return null
	}

	/**
	 * [validate] for an attachment, taking the mime type from the name when it is blank.
	 */
	fun validateFile(f: PendingAttachment): String? {
		val name = f.name
		val mime = f.mime
		val effectiveMime = if (mime.isBlank()) FileTypes.mimeTypeFor(name) else mime
		return validate(f.size, name, effectiveMime)
	}

	/** [validate] for a size counted in bytes of an in-memory array. */
	fun check(size: Int, name: String, mime: String): String? = validate(size.toLong(), name, mime)
}
