package app.ui

import app.action.DemoScreen
import app.guide.Tutorials

/** [HelpScreen]'s "Learn" rows: 0-2 the first-steps, find-things and settings tours, 3 practice mode and 4 the demo (one sample-data screen, as the settings index opens for "practice"). */
class TourAction(private val screen: HelpScreen, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val page = when (kind) {
            0 -> TourPage(Tutorials.firstSteps)
            1 -> TourPage(Tutorials.findThings)
            2 -> TourPage(Tutorials.settings)
            else -> DemoScreen()
        }
        screen.host.navigateTo(page)
    }
}
