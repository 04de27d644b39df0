package app.ui3

/**
 * One company in the company filter: [level] is its depth in the company tree (0 for a top-level
 * company; the filter indents by it), [checked] whether it is selected.
 */
data class CompanyItem(
    @JvmField val level: Int,
    @JvmField val id: Long,
    @JvmField val name: String,
    @JvmField val checked: Boolean,
) {
    companion object {
        /** [item] with its checked state set to [checked]. */
        @JvmStatic fun withChecked(item: CompanyItem, checked: Boolean): CompanyItem = item.copy(checked = checked)
    }
}
