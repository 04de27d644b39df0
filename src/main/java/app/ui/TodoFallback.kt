package app.ui

/** GoogleTasksPanel's "Add as Odoo to-do instead" link: sends the entry as an Odoo to-do. */
typealias TodoFallback = () -> Any?
