package app.util

import app.company.CompanyProfile

/** How company rows name a company. */
object CompanyLabels {
    /** The company's own name ("Company #id" when the profile lacks it). */
    @JvmStatic fun labelFor(profile: CompanyProfile, id: Int): String = profile.displayName(id)

    /** The parent company's name under a branch; blank for a top-level company. */
    @JvmStatic fun subtitleFor(profile: CompanyProfile, id: Int): String {
        val parentId = profile.findCompany(id)?.parentId ?: return ""
        return if (profile.hasCompany(parentId)) profile.displayName(parentId) else ""
    }
}
