package app.ui

/** GoogleTasksPanel's "Add as Odoo to-do instead" link: sends the entry (its title and due date) as an Odoo to-do. */
typealias TodoFallback = (Any?, Any?) -> Any?
