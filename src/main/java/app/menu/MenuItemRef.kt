package app.menu

/** A user's own launcher shortcut as the help screen's rows hand it on (Test opens it by id). */
typealias MenuItemRef = ShortcutSpec
