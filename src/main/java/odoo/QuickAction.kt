package odoo

/** One quick action slot of the panels ([key]), shown as [label]. */
class QuickAction(@JvmField val key: String, @JvmField val label: String)
