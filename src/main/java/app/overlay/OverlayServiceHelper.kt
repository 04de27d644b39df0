package app.overlay

import com.synoria.capture.service.OverlayService

/** Static access to the running [OverlayService] for callers outside it. */
object OverlayServiceHelper {
    @JvmStatic
    fun isRunning(): Boolean = OverlayService.isRunning()

    /** Whether the side rail service is on now. */
    @JvmStatic
    fun currentState(): Boolean = OverlayService.isRunning()

    /** Runs [action] against the service once it is up. */
    @JvmStatic
    fun send(action: (OverlayService) -> Any?) = OverlayService.send(action)

    @JvmStatic
    fun dispatch(action: (OverlayService) -> Any?) = OverlayService.send(action)

    @JvmStatic
    fun schedule(action: (OverlayService) -> Any?) = OverlayService.send(action)

    @JvmStatic
    fun post(action: (OverlayService) -> Any?) = OverlayService.send(action)

    @JvmStatic
    fun whenReady(action: (OverlayService) -> Any?) = OverlayService.send(action)
}
