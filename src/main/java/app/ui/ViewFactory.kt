package app.ui

/** The screens' view builders under the name the screens use: app.util.ViewFactory. */
typealias ViewFactory = app.util.ViewFactory
