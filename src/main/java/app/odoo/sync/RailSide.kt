package app.odoo.sync

/** The screen edge the side rail hugs; stored by its constant name. */
enum class RailSide { LEFT, RIGHT }
