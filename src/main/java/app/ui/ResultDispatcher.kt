package app.ui

import app.capture.model.AttachmentLimits
import app.form.AppSettings
import app.media.AttachVault
import app.media.AttachmentValidator
import app.media.ModeItems
import app.media.Notice
import app.media.PendingAttachment

/**
 * The attach controller's answers: kind 1 to each screen its scanner offers the capture session
 * (the notice's message goes to the user on the main thread); kind 0 to what the attach picker
 * returned ([deliver]).
 */
internal class ResultDispatcher(val controller: AttachController, val kind: Int) : (Notice) -> Unit {
    override fun invoke(notice: Notice) {
        controller.context.mainExecutor.execute { controller.host.showToast(notice.message) }
    }

    /**
     * Kind 0: the picked files join the capture and the panel comes back; a folder grant's verdict
     * is shown and the open file picker lists the folder.
     */
    fun deliver(result: ModeItems) {
        controller.mainHandler.post {
            val limits = AppSettings.settings.limits
            val validator = AttachmentValidator(AttachmentLimits(limits.maxMb, limits.allowedMime), AttachVault.isAudioAllowed(), limits.extraBlockedExt.toSet())
            val messages = ArrayList<String>()
            result.status?.let { messages += it.message }
            for (file in result.items as List<*>) messages += controller.session.addFile(file as PendingAttachment, validator::validateFile).message
            if (messages.isNotEmpty()) controller.host.showToast(messages.joinToString(" "))
            controller.host.app.bringBack()
            if (controller.active) controller.showPicker()
        }
    }
}
