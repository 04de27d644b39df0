package app.overlay

import com.synoria.capture.service.OverlayService

/**
 * A task run later on the overlay [service] (outbox LambdaDispatcher 9 posts kind 5). Nothing in
 * the code tells what kind 5 does, and nothing builds LambdaDispatcher 9, so running it does nothing.
 */
class OverlayTask(val service: OverlayService, val kind: Int) : Runnable {
    override fun run() {
    }
}
