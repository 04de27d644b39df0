/*
 * Opens the platform document picker in one of several modes and turns the user's choice into a
 * ModeItems result. onCreate reads the "mode" extra and builds either a folder-tree request
 * ("folder", "whatsapp", "whatsapp_business") or a document request ("call_recording" and every
 * other mode), starting the picker only on a fresh launch. onActivityResult routes the answer:
 * call recordings go to SimSupport.shareRecording, folder modes go through grantFolder, and other
 * modes go through collectPendingAttachments. grantFolder checks the chosen tree, keeps a read
 * grant and updates the saved folder registry in AttachVault.store. Results reach the listener
 * through dispatch, and the activity finishes after each outcome.
 */
package com.synoria.capture.attach.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.widget.Toast
import app.calls.SimSupport
import app.calls.StatusMessage
import com.synoria.capture.assist.TextHelpers
import java.util.Locale
import app.media.AttachVault
import app.media.FieldComparator
import app.media.FolderEntry
import app.media.FolderVerdict as FolderStatus
import app.media.MediaFolders
import app.media.MediaSource
import app.media.ModeItems
import app.media.PendingAttachment
import app.media.PickKind
import app.media.StorageScope
import app.media.classifyFolder
import app.media.chatSettings as pendingPick
import app.media.database as pickListener
import app.capture.model.FileTypes

/**
 * Launches the platform picker and reports the outcome.
 */
class AttachPickActivity : Activity() {

    /**
     * Set from the launch intent in onCreate before the saved-state check, so a recreated activity
     * still knows its mode when onActivityResult runs; any missing extra means "files".
     */
    var mode = "files"

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Runs before the early return, so AttachVault.store is ready for onActivityResult even in
        // a recreated activity.
        AttachVault.init(this)
        // An activity recreated after the OS kills it for memory must not launch the picker
        // again; the result is delivered through onActivityResult.
        mode = intent.getStringExtra("mode") ?: "files"
        if (state != null) {
            return
        }
        val launch: Intent
        when (mode) {
            "folder" -> {
                launch = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                // Persistable and prefix grants let grantFolder keep read access to the whole
                // chosen subtree across restarts.
                launch.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                )
                // The first default path, if any, is used as a document id on the external storage
                // provider; with an empty list the picker opens at its own default location.
                val start = MediaFolders.defaultPath(MediaSource.FOLDER, Build.VERSION.SDK_INT).firstOrNull()
                if (start != null) {
                    launch.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", start
                        )
                    )
                }
            }
            "whatsapp" -> {
                launch = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                launch.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                )
                val start = MediaFolders.defaultPath(MediaSource.WHATSAPP, Build.VERSION.SDK_INT).firstOrNull()
                if (start != null) {
                    launch.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", start
                        )
                    )
                }
            }
            "whatsapp_business" -> {
                launch = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                launch.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                )
                val start = MediaFolders.defaultPath(MediaSource.WHATSAPP_BUSINESS, Build.VERSION.SDK_INT).firstOrNull()
                if (start != null) {
                    launch.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", start
                        )
                    )
                }
            }
            "call_recording" -> {
                // Single-file pick with no persistable flag; the chosen uri is passed straight to
                // SimSupport.shareRecording rather than stored.
                launch = Intent(Intent.ACTION_OPEN_DOCUMENT)
                launch.addCategory(Intent.CATEGORY_OPENABLE)
                launch.type = "*/*"
                // Audio files, plus files without a specific type.
                launch.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "application/octet-stream"))
                launch.putExtra(Intent.EXTRA_TITLE, "Choose a phone call recording")
            }
            else -> {
                launch = Intent(Intent.ACTION_OPEN_DOCUMENT)
                launch.addCategory(Intent.CATEGORY_OPENABLE)
                launch.type = "*/*"
                // Several documents can come back at once, through clipData rather than data;
                // collectPendingAttachments reads both.
                launch.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                launch.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf(
                        "application/pdf", "image/*", "text/*",
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.*",
                        "application/vnd.ms-excel", "audio/*"
                    )
                )
                // Unlike the folder modes, no prefix grant is requested, since individual
                // documents are picked.
                launch.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
                val start = MediaFolders.defaultPath(MediaSource.DOWNLOADS, Build.VERSION.SDK_INT).firstOrNull()
                if (start != null) {
                    launch.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", start
                        )
                    )
                }
            }
        }
        try {
            startActivityForResult(launch, REQUEST_CODE)
        } catch (none: ActivityNotFoundException) {
            // "call_recording" never goes through dispatch, so it only shows a toast; every other
            // mode reports the failure to the listener as a failed StatusMessage with no items.
            if (mode == "call_recording") {
                Toast.makeText(this, "This phone has no file picker app.", Toast.LENGTH_LONG).show()
            } else {
                dispatch(
                    ModeItems(
                        mode, StatusMessage(false, "This phone has no file picker app.", 3), emptyList<Any>()
                    )
                )
            }
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A foreign request code finishes silently without dispatching anything.
        if (requestCode != REQUEST_CODE) {
            finish()
            return
        }
        // In this mode a cancel reports nothing. On success the activity finishes from the
        // callback passed to shareRecording, not here.
        if (mode == "call_recording") {
            if (resultCode != RESULT_OK) {
                finish()
                return
            }
            SimSupport.shareRecording(this, data) { finish() }
            return
        }
        // For all other modes a cancel still dispatches, with a null status and no items, so the
        // listener is not left waiting.
        if (resultCode != RESULT_OK) {
            dispatch(ModeItems(mode, null, emptyList<Any>()))
            finish()
            return
        }
        // The same accept time is stamped on the FolderEntry that grantFolder saves.
        val accepted = System.currentTimeMillis()
        val result: ModeItems
        when (mode) {
            "whatsapp", "whatsapp_business" -> {
                val source = if (mode == "whatsapp_business")
                    MediaSource.WHATSAPP_BUSINESS else MediaSource.WHATSAPP
                result = folderGranted(data, accepted, mode, source)
            }
            "folder" -> result = folderGranted(data, accepted, mode)
            else -> {
                val pending = collectPendingAttachments(data)
                result = ModeItems(mode, null, pending)
            }
        }
        dispatch(result)
        finish()
    }

    /** Hands the result to the waiting listener, or keeps it until one is there. */
    private fun dispatch(result: ModeItems) {
        // With no listener the result is parked in pendingPick; a later result overwrites one that
        // was never collected.
        val listener = pickListener
        if (listener != null) {
            listener.deliver(result)
        } else {
            pendingPick = result
        }
    }

    private fun folderGranted(
        data: Intent?,
        accepted: Long,
        mode: String,
        fallback: MediaSource = MediaSource.FOLDER
    ): ModeItems = ModeItems(mode, grantFolder(data, accepted, fallback), emptyList<Any>())

    /**
     * The order matters. Checks come first, then the persistable grant, then the registry update,
     * then release of replaced grants. If takePersistableUriPermission throws, the registry is
     * left untouched.
     */
    private fun grantFolder(data: Intent?, accepted: Long, fallback: MediaSource): StatusMessage {
        val store = AttachVault.store
        val tree = data?.data ?: return StatusMessage(false, "No folder was chosen.", 3)
        val documentId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
            ?: return StatusMessage(false, "That is not a folder.", 3)
        // The document id is the tree's volume and path, e.g. "primary:Android/data/x" gives path
        // "android/data/x", which the next check rejects as TOO_BROAD.
        val lower = documentId.trim().lowercase(Locale.ROOT)
        val path = lower.substringAfter(':', "")
        var verdict: Triple<MediaSource, FolderStatus, String>
        if (path.startsWith("android/data") || path.startsWith("android/obb")) {
            verdict = Triple(
                MediaSource.FOLDER, FolderStatus.TOO_BROAD,
                "Android does not let apps read the Android/data folder. Choose the WhatsApp Media folder: Android > media > com.whatsapp > WhatsApp > Media."
            )
        } else if (MediaFolders.variantPattern.containsMatchIn(lower) &&
            !lower.contains("com.whatsapp/") && !lower.contains("com.whatsapp.w4b")
        ) {
            verdict = classifyFolder(documentId)
            if (verdict.second != FolderStatus.TOO_BROAD) {
                verdict = Triple(
                    MediaSource.FOLDER, FolderStatus.OK,
                    "This looks like an unofficial WhatsApp variant. Its files can be listed like any folder, but it is not supported."
                )
            }
        } else {
            verdict = classifyFolder(documentId)
            val status = verdict.second
            if (status != FolderStatus.TOO_BROAD) {
                val extra = StringBuilder()
                // With no ':' the volume defaults to "primary". For an id like
                // "ABCD-1234:WhatsApp", the volume "ABCD-1234" adds the SD card note and relative
                // "whatsapp" counts as LEGACY, so both notes are added.
                val volume = documentId.substringBefore(':', "primary")
                if (volume != "primary" && volume != "home" && volume.isNotEmpty()) {
                    extra.append(" (on the SD card)")
                }
                val relative = documentId.substringAfter(':', "").lowercase(Locale.ROOT)
                val scope = when {
                    // SCOPED adds no note. It is only told apart so that LEGACY can be detected.
                    relative.startsWith("android/media/com.whatsapp") -> StorageScope.SCOPED
                    relative.startsWith("whatsapp/") || relative == "whatsapp" ||
                        relative.startsWith("whatsapp business") -> StorageScope.LEGACY
                    else -> null
                }
                if (scope == StorageScope.LEGACY) {
                    extra.append(" This is the old WhatsApp folder; phones on Android 11 or newer keep new files under Android > media.")
                }
                val note = extra.toString()
                if (note.isNotEmpty()) {
                    // The message is only rebuilt when there is a note to add. Source and status
                    // stay as classifyFolder returned them.
                    verdict = Triple(verdict.first, status, TextHelpers.concat(verdict.third, note))
                }
            }
        }
        if (verdict.second == FolderStatus.TOO_BROAD) {
            // Rejected folders return before any grant is taken or registry change is made.
            return StatusMessage(false, verdict.third, 3)
        }
        try {
            store.resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            return StatusMessage(false, "Android did not keep access to that folder. Try again.", 3)
        }
        var source = verdict.first
        // A plain FOLDER verdict becomes the mode's fallback source, so a folder picked in
        // "whatsapp" mode is saved under that source.
        if (source == MediaSource.FOLDER) {
            source = fallback
        }
        val uri = tree.toString()
        val entry = FolderEntry(uri, source, source.label, accepted)
        val registry = store.registry
        val saved = registry.load().toMutableList()
        val released = ArrayList<String>()
        // A plain folder replaces the entry with the same uri; a known source replaces its own entry.
        val previous = if (source == MediaSource.FOLDER) {
            // Plain folders are keyed by uri, so re-picking the same tree replaces its entry;
            // other sources keep one entry each, whatever uri it has.
            saved.firstOrNull { it.uri == uri }
        } else {
            saved.firstOrNull { it.kind == source }
        }
        if (previous != null) {
            saved.remove(previous)
            // The old grant is only released when the uri changed; releasing it for the same tree
            // would undo the grant just taken.
            if (previous.uri != uri) {
                released.add(previous.uri)
            }
        }
        saved.add(entry)
        // Keep at most three plain folders; the others lose their grant.
        val plainFolders = saved.filter { it.kind == MediaSource.FOLDER }
        if (plainFolders.size > 3) {
            // With four plain folders after the add, the first one in FieldComparator(0) order is
            // dropped and its grant released.
            for (old in plainFolders.sortedWith(FieldComparator(0)).take(plainFolders.size - 3)) {
                saved.remove(old)
                released.add(old.uri)
            }
        }
        // Saving comes before releasing. A failed release is ignored, so the registry never points
        // at a grant that was released before the save.
        registry.save(saved)
        for (stale in released) {
            try {
                store.resolver.releasePersistableUriPermission(Uri.parse(stale), Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (ignored: Exception) {
            }
        }
        return StatusMessage(true, verdict.third, 3)
    }

    private fun collectPendingAttachments(data: Intent?): List<PendingAttachment> {
        val resolver = AttachVault.store.resolver
        val picked = ArrayList<Uri>()
        // A single pick arrives in data, a multiple pick in clipData. The same uri can appear in
        // both, which distinct() collapses.
        data?.data?.let { picked.add(it) }
        val clip = data?.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i).uri?.let { picked.add(it) }
            }
        }
        val uris = picked.distinct()
        val results = ArrayList<PendingAttachment>()
        for (source in uris) {
            try {
                // Failure to keep a grant is ignored; the attachment is still listed with the
                // temporary grant from the pick.
                resolver.takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (ignored: Exception) {
            }
            // Fallback name from the uri, e.g. last segment "primary:Download/report.pdf" gives
            // "report.pdf"; an empty result becomes "file".
            var name = source.lastPathSegment?.substringAfterLast('/') ?: ""
            if (name.isEmpty()) name = "file"
            var byteSize = -1L
            try {
                val query = resolver.query(
                    source,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null, null, null
                )
                if (query != null) {
                    query.use {
                        if (it.moveToFirst()) {
                            name = it.getString(0) ?: name
                            // Size stays -1 when the provider reports none or returns no row or
                            // null cursor.
                            byteSize = if (it.isNull(1)) -1L else it.getLong(1)
                        }
                    }
                }
            } catch (ignored: Exception) {
                // Only a failing metadata query drops the file from the results; a null cursor
                // keeps the fallback name.
                continue
            }
            // A null, failing or blank provider type falls back to a type guessed from the name.
            val mimeType = (runCatching { resolver.getType(source) }.getOrNull() ?: "")
                .ifBlank { FileTypes.mimeTypeFor(name) }
            // Stays 0 when the provider has no last-modified column value or the query fails.
            var updatedAt = 0L
            try {
                val query = resolver.query(source, arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)
                if (query != null) {
                    query.use {
                        if (it.moveToFirst() && !it.isNull(0)) {
                            updatedAt = it.getLong(0)
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }
            results.add(
                PendingAttachment(name = name, mime = mimeType, size = byteSize, source = PickKind.PICKED, path = source.toString(), createdAt = updatedAt)
            )
        }
        return results
    }

    companion object {
        private const val REQUEST_CODE = 4711
    }
}
