package app.ui

import app.menu.AppEntry

/** [HelpScreen]'s arrows: kind 0 moves [app] up among [shownIds], any other kind down. */
class CaptureViews(
    private val screen: HelpScreen,
    private val app: AppEntry,
    private val shownIds: List<String>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val direction = if (kind == 0) -1 else 1
        screen.updateLauncher { it.moveItem(direction, app.id, ArrayList(shownIds)) }
    }
}
