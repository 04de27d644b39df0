/*
 * Maps a numeric action id to a home-screen reaction when invoked. Ids 0 to 6 navigate, start a
 * lead or refresh `host`, then return Unit, and any other id returns `host.host.client`. Ids 2 and
 * 3 open the same page, and 5 and 6 make the same refresh call.
 */
package app.home

import app.ui.MyDayPage
import app.ui.ScreenPage
import app.ui.SearchPage
import com.synoria.capture.service.OverlayService

/** Actions wired to the small `View` controls the home screen builds. */
class HomeAction(private val host: ScreenPage, private val actionId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (actionId) {
            0 -> host.host.navigateTo(SearchPage())
            1 -> {
                // Either `instance` or `bubbleActions` may be null, and both cases fall through to
                // the hint title instead of starting a lead.
                val actions = OverlayService.instance?.bubbleActions
                if (actions != null) {
                    actions.startNewLead()
                } else {
                    host.host.setTitle("Start the side rail first (Home > Start).")
                }
            }
            2 -> host.host.navigateTo(MyDayPage())
            3 -> host.host.navigateTo(MyDayPage())
            4 -> host.host.navigateTo(InsightsScreen())
            5 -> host.refresh(true)
            6 -> host.refresh(true)
            else -> return host.host.client
        }
        return Unit
    }
}
