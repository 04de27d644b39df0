package app.rules

/** The writing system most letters of a text are in; NONE when it has no letters. */
enum class Language2 { LATIN, DEVANAGARI, GUJARATI, OTHER, NONE }
