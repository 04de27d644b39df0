package app.menu

/** A category key of the apps launcher and its label. */
class AliasPair(val key: String, val value: String)
