/*
 * The roles of AppServices that no caller builds or calls yet, moved here verbatim (the health
 * readings stand in AppServices2; the phone-number collection's constructor and sortedEntries are
 * back in AppServices, so are recentEvents, addNumber and the provider that resolves the transport
 * scheduler's parts). These stay: the emoji metadata table (emojidata.EmojiTable and emoji2 s_2
 * exist nowhere), the settings-page cards (app.capture.SettingsPage exists nowhere) and the
 * capture-form bridge (app.capture.CaptureBridge, app.entry.CaptureEntry, app.media.MediaAccess
 * exist nowhere). Like AppServices, the four slots hold whatever the role needs.
 */
package app.dispatch

import android.graphics.Typeface
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.LinearLayout
import androidx.emoji2.text.o_2
import androidx.emoji2.text.s_2
import app.assist.FolderPreview
import app.capture.CaptureBridge
import app.capture.SettingsPage
import app.entry.CaptureEntry
import app.media.FileCategory
import app.media.FolderPurpose
import app.media.FolderScanner
import app.media.MediaAccess
import app.media.ScanOptions
import app.odoo.sync.RecordKind
import app.ui3.SectionCard
import emojidata.EmojiTable
import java.nio.ByteBuffer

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

    /** The provider role: an executor, event store, work scheduler and guard provider. */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Keeps the metadata table in the first slot and the typeface in the fourth, and fills a
     * two-chars-per-entry array in the second slot from that table.
     */
    constructor(typeface: Typeface, metadataList: EmojiTable) {
        fourth = typeface
        first = metadataList
        third = s_2(1024)
        // A zero field offset means the list is absent, so its length is 0. Otherwise the word at
        // position plus offset is a relative offset to a vector whose first int is its length.
        val listOffset = metadataList.offset(6)
        val listLength: Int
        if (listOffset != 0) {
            val start = listOffset + metadataList.position
            val vector = (metadataList.buffer as ByteBuffer).getInt(start) + start
            listLength = (metadataList.buffer as ByteBuffer).getInt(vector)
        } else {
            listLength = 0
        }
        // Two chars per entry, because Character.toChars writes a surrogate pair for a
        // supplementary code point.
        second = CharArray(listLength * 2)
        val countOffset = metadataList.offset(6)
        val count: Int
        if (countOffset != 0) {
            val start = countOffset + metadataList.position
            val vector = (metadataList.buffer as ByteBuffer).getInt(start) + start
            count = (metadataList.buffer as ByteBuffer).getInt(vector)
        } else {
            count = 0
        }
        // The count is read from the same field as listLength, so the loop fills exactly the slots
        // the array was sized for.
        for (index in 0 until count) {
            val metadata = o_2(this, index)
            val idItem = metadata.b()
            val idOffset = idItem.offset(4)
            // Writes the entry's id as a code point at index*2, or code point 0 when the field is
            // absent. An invalid code point makes Character.toChars throw.
            Character.toChars(
                if (idOffset != 0) (idItem.buffer as ByteBuffer).getInt(idOffset + idItem.position) else 0,
                second as CharArray,
                index * 2
            )
            val lengthItem = metadata.b()
            val lengthOffset = lengthItem.offset(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val start = lengthOffset + lengthItem.position
                val vector = (lengthItem.buffer as ByteBuffer).getInt(start) + start
                codepointsLength = (lengthItem.buffer as ByteBuffer).getInt(vector)
            } else {
                codepointsLength = 0
            }
            // A missing or empty codepoints vector aborts the whole constructor with an exception.
            if (codepointsLength <= 0) {
                throw IllegalArgumentException("invalid metadata codepoint length")
            }
            val root = third as s_2
            val endItem = metadata.b()
            val endOffset = endItem.offset(16)
            val endLength: Int
            if (endOffset != 0) {
                val start = endOffset + endItem.position
                val vector = (endItem.buffer as ByteBuffer).getInt(start) + start
                endLength = (endItem.buffer as ByteBuffer).getInt(vector)
            } else {
                endLength = 0
            }
            // Passes 0 and the codepoints vector length minus one, where the length is read again
            // from the same field as above.
            root.a(metadata, 0, endLength - 1)
        }
    }

    /**
     * The third slot starts null so that addToSection builds the card on first use.
     */
    constructor(page: SettingsPage, parent: LinearLayout, title: String) {
        fourth = page
        first = parent
        second = title
    }

    /**
     * The first call creates a card titled with the second slot, clears that title, and adds the
     * card to both the parent layout and the page's card list. Later calls reuse the card.
     */
    fun addToSection(box: LinearLayout) {
        val page = fourth as SettingsPage
        var card = third as SectionCard?
        if (card == null) {
            card = SectionCard(page.host.context, second as String)
            third = card
            second = null
            (first as LinearLayout).addView(card)
            page.cards.add(card)
        }
        card.addRow(box)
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
