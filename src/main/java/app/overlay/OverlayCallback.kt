package app.overlay

import android.graphics.Bitmap
import overlay.BoundMode
import com.synoria.capture.service.OverlayService
import app.odoo.sync.CtxRecord
import app.ui.BridgeFunction
import app.ui.CaptureFormPanel
import app.ui.SearchPage
import app.ui3.PanelDismisser
import kotlin.jvm.internal.Ref

/**
 * One callback type serves several call sites. kind picks the branch and decides how owner, arg,
 * p1 and p2 are cast. Any kind above 4 falls to the last branch.
 */
class OverlayCallback(
    val owner: Any?,
    val kind: Int,
    val arg: Any?,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                // p1 is the captured bitmap and p2 an error message; either may be null.
                val err = p2 as String?
                return OverlayService.finishProjectionCapture(
                    owner as OverlayService,
                    arg as (Any?, Any?, Any?) -> Any?,
                    p1 as Bitmap?,
                    err
                )
            }

            1 -> {
                val err = p2 as String?
                val shot = p1 as Bitmap?
                return OverlayService.finishOneShotCapture(
                    owner as OverlayService,
                    arg as CaptureFormPanel,
                    shot,
                    err
                )
            }

            4 -> {
                val menu = owner as SearchPage
                val pop = arg as Array<PanelDismisser?>
                // p2 is an index into scopeOptions. The tab switches before the popup is
                // dismissed.
                menu.setScope(menu.scopeOptions[p2 as Int].first)
                pop[0]?.dismiss()
                return Unit
            }

            else -> {
                val mode = p2 as BoundMode
                val rec = p1 as CtxRecord
                // The dismisser is read through the ref when invoked, so one assigned after this
                // callback was built is still dismissed before onPick runs.
                val panel = owner as Ref.ObjectRef<PanelDismisser?>
                val onPick = arg as BridgeFunction
                panel.element?.dismiss()
                onPick(rec, mode)
                return Unit
            }
        }
    }
}
