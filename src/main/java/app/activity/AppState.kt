package app.activity

import app.settings2.ShortcutRepository

/** PlanScreen's name for [ActivityHolder]: the workspace repository, once set. */
object AppState {
    val session: ShortcutRepository? get() = ActivityHolder.instance
}
