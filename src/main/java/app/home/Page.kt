package app.home

/** The screens' base type, app.ui's Page under the name these screens import. */
typealias Page = app.ui.Page
