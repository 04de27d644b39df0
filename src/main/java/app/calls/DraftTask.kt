package app.calls

import outbox.DraftData
import com.synoria.capture.service.OverlayService

/**
 * The draft hand-over OverlayBootstrap.showOverlay queues for the capture service (kind 9): once
 * the service runs, it opens [draft] again with its [thumbnail].
 */
class DraftTask(val draft: DraftData, val kind: Int, val thumbnail: ByteArray?) : (OverlayService) -> Any? {
    override fun invoke(service: OverlayService): Any? {
        service.restoreDraft(draft, thumbnail)
        return Unit
    }
}
