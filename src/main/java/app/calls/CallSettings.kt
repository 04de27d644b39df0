package app.calls

/**
 * Immutable: changes go through copy, as SettingsUpdater does for the boolean fields.
 */
data class CallSettings(
    val enabled: Boolean,
    val duringCallPopup: Boolean,
    val afterCallSheet: Boolean,
    val onlyKnownNumbers: Boolean,
    val quietHoursOn: Boolean,
    val quietFromMinute: Int,
    val quietToMinute: Int,
    val askNewCustomer: Boolean,
    val showCompany: Boolean,
    val showStage: Boolean,
    val showOwner: Boolean,
    val showNextActivity: Boolean,
    val simMode: String,
    val simAccounts: List<String>,
    val matchContacts: Boolean,
    val simAsked: Boolean,
    /** Call history kept: days (90, as the app's other history setting) and rows (25, one call-log page). */
    val historyDays: Int = 90,
    val historyCount: Int = 25,
) {
    /** The work SIM choice ("selected" when [knownSims] are chosen). */
    val workSimId: String get() = simMode
    val knownSims: List<String> get() = simAccounts
    val simPromptDismissed: Boolean get() = simAsked
}
