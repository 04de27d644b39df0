package app.util

/** app.activity's text helpers under the package TaskSaveCoroutine imports them from. */
internal fun htmlToText(h: String): String = app.activity.htmlToText(h)

internal fun String.stripCodeMarkers(): String = app.activity.stripCodeMarkers(this)
