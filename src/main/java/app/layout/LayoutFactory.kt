package app.layout

/** The layout helpers ActionRunnable builds its sheets with. */
typealias LayoutFactory = app.view.Layouts
