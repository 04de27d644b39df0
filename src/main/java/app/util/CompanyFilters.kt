package app.util

import android.content.Context
import android.view.View
import app.company.CompanyContext
import app.ui.ItemSelectionListener
import app.ui3.CompanyFilterView
import app.ui3.CompanyItem

/** The company filter a screen shows above its list. */
object CompanyFilters {
    /**
     * The account's companies in tree order, the selected one checked; a pick goes to the active
     * account session. Null when there is no session or only one company.
     */
    @JvmStatic fun create(ctx: Context): View? {
        val session = CompanyContext.activeState ?: return null
        val profile = CompanyContext.activeCompanies?.takeIf { it.hasMultipleCompanies() } ?: return null
        val activeId = runCatching { session.resolveSelectedId() }.getOrDefault(0)
        val companies = profile.orderedCompanies().map { info ->
            CompanyItem(profile.ancestorChain(info.id).size - 1, info.id.toLong(), info.getDisplayName(), info.id == activeId)
        }
        return CompanyFilterView(ctx, ArrayList(companies), true, ItemSelectionListener(session, 0))
    }
}
