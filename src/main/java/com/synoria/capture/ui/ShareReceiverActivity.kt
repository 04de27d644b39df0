package com.synoria.capture.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import app.attachment.ContentType
import app.attachment.DraftNote
import app.attachment.SharedContent
import app.attachment.SharedFile
import app.calls.DispatchRunnable
import app.form.AppSettings
import app.capture.model.AttachmentLimits
import app.media.AttachVault
import app.media.AttachmentValidator
import app.media.CaptureSession
import app.media.importSharedFile
import app.ui.PermissionUtils
import app.ui.ShareDialogListener
import app.util.ChatImporter
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.Ref
import outbox.AppContainer
import outbox.PrefStore

/**
 * Receives what other apps share (SEND, SEND_MULTIPLE, VIEW of a contact card): the share is
 * parsed off the main thread and opened in the capture overlay as a new lead, or its files are
 * added to the capture that is open. The extra oqc_source_label overrides the parsed source.
 */
class ShareReceiverActivity : Activity() {

    /** The source the capture is tagged with when the share preview knows it (e.g. "applicant"). */
    @Volatile
    var pendingSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent?.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE && action != Intent.ACTION_VIEW) {
            finish()
            return
        }
        AppSettings.init(this)
        // DispatchRunnable kind 22 parses the share and hands the result back as DispatchRunnable 23.
        Thread(DispatchRunnable(this, 22, intent), "oqc-share").start()
    }

    /** Opens a parsed share as a lead; [owner] and [value] are what the user picked, if anything. */
    fun captureShared(shared: SharedContent, owner: String?, value: String?) {
        // Without a picked owner the saved owner name is used; a blank one counts as none.
        val ownerName = owner ?: (AppContainer.settingsLazy.value as PrefStore).getString("owner_name", "").takeIf { it.isNotBlank() }
        val draft = ChatImporter.buildLead(shared, ownerName, value)
        if (shared.source != ContentType.CHAT_EXPORT) return startCaptureFlow(draft)
        // An exported chat can also wait in the lead queue, to be created with the others in one go.
        AlertDialog.Builder(this)
            .setTitle(draft.title.ifBlank { shared.chatFileName })
            .setMessage("Open this chat as a lead now, or add it to the lead queue?")
            .setPositiveButton("Open as lead", ShareDialogListener(this, draft))
            .setNeutralButton("Add to lead queue", ShareDialogListener(draft, this))
            .setOnCancelListener { finish() }
            .show()
    }

    /** A value the user picked for [target] (owner name, or the last argument). */
    fun handleShare(target: SharedContent, owner: String, value: String) {
        captureShared(target, owner, value)
    }

    /** Hands the draft to the overlay's capture form and leaves. */
    fun startCaptureFlow(note: DraftNote) {
        if (!Settings.canDrawOverlays(this)) {
            showError("Allow \"Display over other apps\" first, then share again.")
            PermissionUtils.openOverlaySettings(this)
            finish()
            return
        }
        if (!OverlayService.isRunning()) startForegroundService(Intent(this, OverlayService::class.java))
        val source = pendingSource ?: note.source
        // The first shared picture is the capture's shot; the shared files go into its attachments.
        val picture = note.attachments.firstOrNull { it.mimeType.startsWith("image/") }?.bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        OverlayService.send {
            importFiles(it.panelOrNew().attach.session, note.attachments).takeIf { m -> m.isNotEmpty() }?.let { m -> showResult(m) }
            it.showShared(note.text, picture, source, "lead")
        }
        finish()
    }

    fun showResult(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    fun showError(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmField
        val defaultIndex = 0

        @JvmField
        val requestCode = 7417

        /** Adds the shared files to the open capture [session], brings its panel back and leaves. */
        @JvmStatic
        fun addSharedToCapture(session: CaptureSession, shared: SharedContent, activity: ShareReceiverActivity, service: OverlayService) {
            activity.showResult(importFiles(session, shared.images + shared.attachments))
            service.bringPanelBack()
            activity.finish()
        }

        /** Imports [files] into the capture [session]; what was not taken, as one message. */
        private fun importFiles(session: CaptureSession, files: List<SharedFile>): String {
            val limits = AppSettings.settings.limits
            val validator = AttachmentValidator(
                AttachmentLimits(limits.maxMb, limits.allowedMime),
                AttachVault.isAudioAllowed(),
                limits.extraBlockedExt.toSet(),
            )
            // importSharedFile's "rejected" counter counts the files already in the capture
            // ([ImportOutcome.alreadyThere]), "duplicates" the files now in it.
            val duplicates = Ref.IntRef()
            val failures = ArrayList<String>()
            for (file in files) {
                importSharedFile(session, duplicates, Ref.IntRef(), failures, validator, file)
            }
            // Each file that was not taken left its own message.
            return buildString {
                append(failures.joinToString(". "))
                if (duplicates.element > 0) append(" ${duplicates.element} already in the capture.")
            }.trim()
        }
    }
}
