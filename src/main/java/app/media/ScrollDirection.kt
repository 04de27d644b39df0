package app.media

/** Which way the user scrolled before capturing the next screen; AUTO lets the overlap decide. */
enum class ScrollDirection { AUTO, UP, DOWN }
