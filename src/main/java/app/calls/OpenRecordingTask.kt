package app.calls

import android.app.Activity
import app.form.AppSettings
import app.capture.model.AttachmentLimits
import app.media.AttachVault
import app.media.AttachmentValidator
import app.media.importSharedFile
import app.overlay.CaptureRequest
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.Ref
import support.PendingCaptures

/**
 * Opens a picked call recording (TaskRunnable 3) once the overlay service runs: kind 0 takes the
 * pending [request] into the capture form with its files, then runs [onReady]. A request another
 * capture replaced meanwhile is not opened, and the user is told.
 */
class OpenRecordingTask(
    val request: CaptureRequest,
    val onReady: () -> Unit,
    val activity: Activity,
    val kind: Int,
) : (OverlayService) -> Any? {
    override fun invoke(service: OverlayService): Any? {
        when (kind) {
            0 -> {
                val taken = PendingCaptures.take(request)
                if (taken == null) {
                    SimSupport.toastThenCallback(activity, onReady, "Finish the current capture, then choose the recording again.")
                    return Unit
                }
                val panel = service.panelOrNew()
                panel.loadCapture(request, taken.second)
                // The files go into the form's attachments, checked as shared files are.
                val limits = AppSettings.settings.limits
                val validator = AttachmentValidator(
                    AttachmentLimits(limits.maxMb, limits.allowedMime),
                    AttachVault.isAudioAllowed(),
                    limits.extraBlockedExt.toSet(),
                )
                val failures = ArrayList<String>()
                for (file in request.files) {
                    importSharedFile(panel.attach.session, Ref.IntRef(), Ref.IntRef(), failures, validator, file)
                }
                service.bringPanelBack()
                if (failures.isEmpty()) onReady() else SimSupport.toastThenCallback(activity, onReady, failures.joinToString(". "))
            }
            else -> throw IllegalArgumentException("OpenRecordingTask kind $kind")
        }
        return Unit
    }
}
