package app.home

import app.company.CompanyContext
import app.company.CompanyProfile
import app.filter.DashState
import app.odoo.sync.ConfigStore

/**
 * The dashboard choices as the insights screen edits them, over the stored [DashState]:
 * tables "roles" = the preset key ([kind]), "mine" = all companies together ([mineOnly]).
 */
data class DashSpec(val tables: Map<String, String>) {
    val kind: String? get() = tables["roles"]?.ifEmpty { null }
    val mineOnly: Boolean get() = tables["mine"]?.toBoolean() ?: false
}

/** Reads and writes the stored dashboard state through [DashSpec]. */
var ConfigStore.spec: DashSpec
    get() = loadState().let { DashSpec(mapOf("roles" to (it.presetId ?: ""), "mine" to it.allCompanies.toString())) }
    set(value) { updateState { it.copy(presetId = value.kind, allCompanies = value.mineOnly) } }

/** The active account's companies, once read. */
fun CompanyContext.currentCompany(): CompanyProfile? = activeCompanies

/** Whether the account reaches more than one company. */
fun CompanyProfile.hasSeveralCompanies(): Boolean = hasMultipleCompanies()
