/*
 * Dispatches a tap by its mode onto background work for a panel. Modes 0 and 1 start a PanelWorker
 * on a daemon thread, and mode 1 first shows a lookup status. Any other mode toggles the colleague
 * panel: it closes the panel when it is open, and otherwise shows a loading status and starts a
 * UiTask. The toggle depends on HandoverViews.showStatus having tagged the panel with its kind.
 */
package app.handover

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.calls.UiTask
import app.odoo.sync.CtxRecord
import app.util.DesignSettings

class HandoverAction(
    private val mode: Int,
    private val context: Context,
    private val panel: LinearLayout,
    private val record: CtxRecord
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                Thread(PanelWorker(0, context, panel, record)).apply { isDaemon = true }.start()
            }

            1 -> {
                HandoverViews.showStatus(context, panel, "directions", "Looking up the address…", null)
                Thread(PanelWorker(1, context, panel, record)).apply { isDaemon = true }.start()
            }

            else -> {
                // Colors are read here, on the calling thread, and handed to the worker.
                val colors = DesignSettings.getThemeColorsFor(context)
                // A second tap closes the colleague list again.
                if (panel.visibility == View.VISIBLE && panel.tag == "handover") {
                    panel.visibility = View.GONE
                } else {
                    HandoverViews.showStatus(context, panel, "handover", "Loading your colleagues…", null)
                    Thread(
                        UiTask(record, panel, context, colors)
                    ).apply { isDaemon = true }.start()
                }
            }
        }
    }
}
