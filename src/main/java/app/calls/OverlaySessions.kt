package app.calls

import app.ui.CaptureFormPanel
import com.synoria.capture.service.OverlayService
import overlay.OverlaySession

/** Opens [panel] as the service's capture form panel for [session] and brings it to the front. */
fun OverlayService.Companion.openPanel(session: OverlaySession, svc: OverlayService, panel: CaptureFormPanel): Any {
    session.panel = panel
    svc.panel = panel
    panel.bringBack()
    return Unit
}

/** Runs [edit] with the session, the service and the session's panel (or the service's). */
fun OverlayService.Companion.applyEdit(session: OverlaySession, svc: OverlayService, edit: o5.q_2): Any {
    edit.c(session, svc, session.panel ?: svc.panelOrNew())
    return Unit
}
