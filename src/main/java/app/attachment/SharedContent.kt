package app.attachment

import app.tasks2.CapturedContent

/** Parsed result of an incoming share. */
class SharedContent(
    val source: ContentType,
    val sharedText: String,
    val title: String,
    val sender: CapturedContent,
    val images: List<SharedFile>,
    val attachments: List<SharedFile>,
    val chatText: String?,
    val chatFileName: String,
    val rejected: List<String>,
    val warnings: List<String>,
    val extraText: String?,
    val extraLabel: String?,
) {
    /** The links found in the shared text. */
    val links: List<LinkPreview> get() = sender.links

    /** The notices a draft shows first: the files that were not taken ([rejected]). */
    val tags: List<String> get() = rejected

    /** The notices shown after [tags]: what was changed or left out of the text ([warnings]). */
    val labels: List<String> get() = warnings

    /** The shared audio files (a picked call recording). */
    val recordings: List<SharedFile> get() = attachments.filter { it.mimeType.startsWith("audio/") }

    /** The first shared PDF, whose first page the share preview reads to fill the form. */
    val pdf: SharedFile? get() = attachments.firstOrNull { it.mimeType == "application/pdf" }

    /** Whether the share reads as a job application (a CV): the parser's suggested type ([extraText]). */
    val isApplicant: Boolean get() = extraText == "applicant"

    /** Why shared items were not taken ([rejected]), under the name the recording import reads. */
    val errors: List<String> get() = rejected

    /** The same share under another source label ([title], e.g. "Shared" or "Opened link"). */
    fun copy(sourceLabel: String = title): SharedContent = SharedContent(source, sharedText, sourceLabel, sender,
        images, attachments, chatText, chatFileName, rejected, warnings, extraText, extraLabel)
}
