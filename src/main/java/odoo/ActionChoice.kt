package odoo

/** One action a quick action slot can run: shown as [label], stored as [value]. */
class ActionChoice(@JvmField val label: String, @JvmField val value: String)
