package app.company

/** The company scope of duplicate checks: the active account session ([CompanyContext.session]). */
object CompanyScopes {
    val current: AccountSession? get() = CompanyContext.session
}
