package app.ui

/** What a [FormWidget] shows: still loading, Odoo's generated form, or the fixed simple form. */
enum class DisplayMode { LOADING, GEN, FIXED }
