package app.company

/** The signed-in account's company session, as the capture form's duplicate check reads it. */
object Sessions {
    val active: ActiveSession? get() = CompanyContext.activeState?.let { ActiveSession(it) }
}

/** [state] under the names the duplicate check calls. */
class ActiveSession(val state: AccountSession) {
    /** Reads the account's companies again when they are not loaded. */
    fun sync() = state.loadAccount()

    val companies: CompanyProfile? get() = state.profile

    val prefs: SessionPrefs get() = SessionPrefs(state.selection.useContactCompany)

    fun currentCompanyId(): Int = state.resolveSelectedId()
}

/** The session's company preferences: [autoSwitchCompany] moves a capture to its contact's company without asking. */
class SessionPrefs(val autoSwitchCompany: Boolean)

/** More than one company to choose from. */
fun CompanyProfile.isMultiCompany(): Boolean = hasMultipleCompanies()

/** The name of the company [id]; empty when unknown. */
fun CompanyProfile.companyName(id: Int): String = findCompany(id)?.name.orEmpty()
