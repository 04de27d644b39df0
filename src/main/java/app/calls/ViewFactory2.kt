package app.calls

import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxState
import app.ui.SettingsPage
import app.ui3.Animations
import app.ui3.BottomSheetLayout

/** Runs one of several posted actions on [target], chosen by [kind]. */
internal class ViewFactory2(val kind: Int, val target: Any) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() { when (kind) {
        2 -> (target as ComponentActivity).invalidateOptionsMenu()
        7 -> (target as (Any?, String) -> Unit).invoke(null, "Screen capture is not ready.")
        8 -> (target as (Any?, String) -> Unit).invoke(null, "No screen image arrived. If the screen did not change, tap Find Records again.")
        10 -> { val snapshot = target as CtxState
            // Each listener is isolated, so one that throws does not keep the rest from the
            // snapshot.
            ContextManager.listeners.forEach { listener ->
                try { listener.invoke(snapshot) } catch (e: Throwable) { }
            }
        }
        16 -> { val page = target as SettingsPage
            if (page.guideHolder.isAttachedToWindow) page.showGuide()
        }
        25 -> (target as TextView).animate().scaleX(1f).scaleY(1f).setDuration(120L).setInterpolator(Animations.scaleInterpolator).start()
        27 -> { val sheet = target as BottomSheetLayout
            // Starts one full sheet height below its place and slides up to 0 over 300 ms.
            sheet.translationY = sheet.height.toFloat()
            sheet.visibility = View.VISIBLE
            sheet.animate().translationY(0f).setDuration(300L).setInterpolator(Animations.slideInterpolator).start()
        }
        else -> Unit
    } }
}
