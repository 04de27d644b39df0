/*
 * Holds one company's id, name, hierarchy, currency and color, and derives its shown name.
 */
package app.company

data class CompanyInfo(
        val id: Int,
        val name: String,
        val parentId: Int = 0,
        val sequence: Int = 0,
        val currency: String = "",
        val currencySymbol: String = "",
        val colorIndex: Int = -1,
        val childIds: List<Int> = emptyList(),
) {
        fun getDisplayName(): String {
                val trimmed = name.trim()
                // A blank name falls back: id 4 with "  " gives "Company #4".
                return trimmed.ifEmpty { "Company #$id" }
        }

        /** The name shown on chips and switches. */
        val label: String get() = getDisplayName()
}
