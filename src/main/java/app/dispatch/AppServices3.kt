/*
 * The roles of AppServices that no caller builds or calls yet, moved here verbatim (the health
 * readings stand in AppServices2; the phone-number collection's constructor and sortedEntries are
 * back in AppServices, so are the emoji metadata table, recentEvents, addNumber, the settings-page
 * cards and the provider that resolves the transport scheduler's parts). The capture-form bridge
 * stays (app.capture.CaptureBridge, app.entry.CaptureEntry, app.media.MediaAccess exist nowhere; the
 * first-commit CaptureController calls this role as host.getRecordKind, currentForm, getErrorLog,
 * handleError and listChatFiles, which AppServices answers with new bodies for now). Like
 * AppServices, the four slots hold whatever the role needs.
 */
package app.dispatch

import android.net.Uri
import android.provider.DocumentsContract
import app.assist.FolderPreview
import app.capture.CaptureBridge
import app.entry.CaptureEntry
import app.media.FileCategory
import app.media.FolderPurpose
import app.media.FolderScanner
import app.media.MediaAccess
import app.media.ScanOptions
import app.odoo.sync.RecordKind

@Suppress("UNCHECKED_CAST")
class AppServices3 {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /** The capture-form bridge role: the CaptureBridge in the first slot. */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Does nothing while no form is active.
     */
    fun applyEntry(entry: CaptureEntry) {
        val bridge = first as CaptureBridge
        val controller = bridge.controller
        if (controller.activeForm != null) {
            controller.apply(entry, false)
        }
    }

    fun currentEntry(): CaptureEntry {
        return (first as CaptureBridge).controller.entry
    }

    fun folderPreview(purpose: FolderPurpose): FolderPreview {
        // MediaAccess is initialised with the controller's context before its grants are read.
        MediaAccess.init((first as CaptureBridge).controller.context)
        val grants = MediaAccess.grants()
        val grant = grants.all().firstOrNull { it.purpose == purpose }
            ?: return FolderPreview("", emptyList(), false)
        val tree = Uri.parse(grant.uri)
        // Scans from the root document of the granted tree, looking only for images and documents.
        val documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            .toString()
        val cache = MediaAccess.scanCache.value
        val categories = setOf(FileCategory.IMAGE, FileCategory.DOCUMENT)
        val result = FolderScanner.scan(cache, documentUri, grant.label, ScanOptions(categories, 500))
        if (result.failed) {
            // A failed scan returns its first error message, or an empty one.
            return FolderPreview(result.errors.firstOrNull() ?: "", emptyList(), false)
        }
        return FolderPreview("", result.items, true)
    }

    fun shouldConfirm(): Boolean {
        val controller = (first as CaptureBridge).controller
        val confirm = controller.confirm
        val queue = controller.queue
        // Confirmation needs both a non-empty queue and confirm enabled; a null queue counts as
        // empty.
        if ((queue?.count() ?: 0) > 0) {
            if (confirm.enabled) {
                return true
            }
        }
        return false
    }

    fun recordKind(): RecordKind? {
        // Maps the form's model name to a record kind; any other model gives null.
        return when ((first as CaptureBridge).controller.form.model) {
            "res.partner" -> RecordKind.PARTNER
            "hr.applicant" -> RecordKind.APPLICANT
            "project.task" -> RecordKind.TASK
            "crm.lead" -> RecordKind.LEAD
            "helpdesk.ticket" -> RecordKind.TICKET
            else -> null
        }
    }
}
