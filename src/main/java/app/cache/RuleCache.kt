package app.cache

/** What the rule record builder has already read from Odoo, by key (fields, "me", tags, activity types, values). */
class RuleCache {
    val entries = HashMap<String, Any?>()
}
