/*
 * Rewrites one id list of a company selection. Kind 0 edits searchIds and any other kind edits
 * dayIds, and a null list starts from every id in the source profile.
 */
package app.companies

import app.company.CompanyInfo
import app.company.CompanyProfile
import app.company.CompanySelection

class FilterMapper(
    private val source: CompanyProfile,
    private val keepSelected: Boolean,
    private val selection: CompanyInfo,
    private val kind: Int
) : Function1<CompanySelection, CompanySelection> {

    override fun invoke(filter: CompanySelection): CompanySelection {
        val selected = selection.id
        return when (kind) {
            0 -> {
                // Every copy of the selected id is removed, and it is re-added once at the end
                // when keepSelected is true. Base [3, 5, 7] with 5 gives [3, 7, 5], or [3, 7]
                // otherwise.
                val base = filter.searchIds ?: source.companyIds()
                filter.copy(
                    searchIds = (base.filterNot { id -> id == selected } +
                        if (keepSelected) listOf(selected) else emptyList()).toList()
                )
            }

            else -> {
                val base = filter.dayIds ?: source.companyIds()
                filter.copy(
                    dayIds = (base.filterNot { id -> id == selected } +
                        if (keepSelected) listOf(selected) else emptyList()).toList()
                )
            }
        }
    }
}
