package app.ui3

/**
 * One company in the company filter: [otherBranches] is how many more branches the company has,
 * [checked] whether it is selected.
 */
data class CompanyItem(
    @JvmField val otherBranches: Int,
    @JvmField val id: Long,
    @JvmField val name: String,
    @JvmField val checked: Boolean,
) {
    companion object {
        /** [item] with its checked state set to [checked]. */
        @JvmStatic fun withChecked(item: CompanyItem, checked: Boolean): CompanyItem = item.copy(checked = checked)
    }
}
