package app.calls

import app.company.CompanySelection
import app.form.SettingsData
import app.util.Workdays

/**
 * The kinds of [StateTransform] that write settings fields that do not exist yet (retention days,
 * attachment min/max, search weights, company workdays, the private dashboard flag), moved here
 * unchanged.
 */
class StateTransform2(private val value: Int, private val kind: Int) : (Any?) -> Any? {

    override fun invoke(state: Any?): Any? = when (kind) {
        3 -> {
            val settings = state as SettingsData
            settings.copy(retention = settings.retention.copy(days = value))
        }
        8 -> {
            val settings = state as SettingsData
            settings.copy(limits = settings.limits.copy(min = value))
        }
        10 -> {
            val settings = state as SettingsData
            settings.copy(limits = settings.limits.copy(max = value))
        }
        11 -> {
            val settings = state as SettingsData
            settings.copy(searchWeights = settings.searchWeights.copy(boost = value))
        }
        12 -> (state as CompanySelection).copy(workdays = Workdays.fromMask(value))
        else -> {
            val selection = state as CompanySelection
            val seen = selection.privateDashboardSeen
            // The seen flag only ever turns on. Setting the value back to 0 keeps it true.
            selection.copy(privateDashboard = value, privateDashboardSeen = seen || value > 0)
        }
    }
}
