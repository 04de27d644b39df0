package app.odoo.sync

/** The settings reader's name for the context panel's sections: stored under their [ItemKind.code]. */
typealias PopupContent = ItemKind
