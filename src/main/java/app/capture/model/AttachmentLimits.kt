/*
 * Holds an attachment size cap in megabytes with the allowed MIME types.
 */
package app.capture.model

data class AttachmentLimits(val maxMb: Int, val allowedMime: List<String>)
