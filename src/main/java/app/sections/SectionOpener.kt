package app.sections

import app.ui.Navigator

/** What the advanced settings rows open their pages through: the settings [host] ([kind] unused). */
class SectionOpener(val kind: Int, val host: Navigator)
