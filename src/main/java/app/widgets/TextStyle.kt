package app.widgets

/** The kit's text styles, under the name some callers import. */
typealias TextStyle = app.ui3.TextStyle2
