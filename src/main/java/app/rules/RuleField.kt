package app.rules

/**
 * A field a rule can fill: its [key], the form field it maps to ([target], none when unmapped) and
 * whether the mapping is [enabled].
 */
class RuleField(val key: String, val target: String?, val enabled: Boolean)
