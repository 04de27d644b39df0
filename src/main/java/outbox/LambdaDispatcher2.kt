package outbox

import app.capture.actions.ActionLauncher
import app.overlay.OverlayTask
import com.synoria.capture.service.OverlayService

/**
 * The kind of [LambdaDispatcher] that nothing builds, moved here unchanged: 9 runs the overlay
 * task 450 ms later.
 */
class LambdaDispatcher2(val id: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (id) {
            9 -> {
                val compact: OverlayService = p1 as OverlayService
                // Runs the overlay task 450 ms later on the main handler.
                ActionLauncher.mainHandler.postDelayed(OverlayTask(compact, 5), 450L)
                return Unit
            }
        }
        return Unit
    }
}
