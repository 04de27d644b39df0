package app.summary

/** Where a summary was shown. */
enum class Surface { POPUP }
