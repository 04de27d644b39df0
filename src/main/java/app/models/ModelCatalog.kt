package app.models

/** The menu's catalog of Odoo models (the shortcut repository's modelCatalog) under the name the model actions take. */
typealias ModelCatalog = app.menu2.MenuSnapshot
