package app.attachment

import app.tasks2.CapturedContent

/** Parsed result of an incoming share. */
class SharedContent(
    val source: ContentType,
    val sharedTitle: String,
    val subject: String,
    val sender: CapturedContent,
    val attachments: ArrayList<SharedFile>,
    val links: ArrayList<LinkPreview>,
    val extraNote: String?,
    val chatFileName: String,
    val warnings: ArrayList<String>,
    val tags: ArrayList<String>,
    val extraText: String?,
    val extraLabel: String?,
)
