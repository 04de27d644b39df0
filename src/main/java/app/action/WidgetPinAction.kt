package app.action

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.synoria.capture.widget.LazyWidgetProvider
import overlay.PanelScreen

/**
 * Rows of the panel settings: kind 0 asks the launcher to pin the home-screen widget, 1 opens the
 * demo, 2 the replies page.
 */
class WidgetPinAction(val screen: PanelScreen, val kind: Int) : () -> Unit {

    override fun invoke() {
        val host = screen.host
        when (kind) {
            0 -> {
                val ctx = host.context
                val manager = AppWidgetManager.getInstance(ctx)
                // Launchers that cannot pin widgets leave it to the user's own widget picker.
                if (!manager.isRequestPinAppWidgetSupported ||
                    !manager.requestPinAppWidget(ComponentName(ctx, LazyWidgetProvider::class.java), null, null)
                ) {
                    host.setTitle("Add it from your home screen's widget list.")
                }
            }
            1 -> host.navigateTo(DemoScreen())
            else -> host.navigateTo(PanelScreen(2))
        }
    }
}
