package app.rules

// ---------------- Smart engine data model ----------------

/**
 * One Smart rule: when [conditions] match, do [action].
 */
data class SmartRule(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val conditions: RuleConditions,
    val action: RuleAction
)
{
    /** The name under the field AddChoiceAction reads. */
    @JvmField val ruleName: String = name

    companion object {
        /** The compiled copy() call form: each set bit of [mask] keeps [src]'s value (bits: id, name, enabled, conditions, action). */
        @JvmStatic
        fun copy(src: SmartRule, id: String?, enabled: Boolean, mask: Int): SmartRule =
            src.copy(id = if (mask and 1 != 0) src.id else id!!, enabled = if (mask and 4 != 0) src.enabled else enabled)
    }
}
