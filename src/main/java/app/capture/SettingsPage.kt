package app.capture

import app.ui.Navigator
import app.ui3.SectionCard

/**
 * A settings page built of section cards: the screen [host] it shows in, and the [cards] added to
 * it so far.
 */
internal class SettingsPage(val host: Navigator) {
    val cards = ArrayList<SectionCard>()
}
