package app.bubble

/** The screen edge the bubble rests on. */
enum class Side { LEFT, RIGHT }
