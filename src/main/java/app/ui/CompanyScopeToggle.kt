package app.ui

import app.company.AccountSession

/**
 * The duplicate warning's scope line: switches duplicate checks between all companies and the
 * active one (the opposite of [all], the current setting) and checks again, through
 * ToggleAction2's session branch.
 */
class CompanyScopeToggle(
    private val session: AccountSession,
    private val panel: DuplicateCheckPanel,
    private val all: Boolean,
) : () -> Any? {
    override fun invoke(): Any? = ToggleAction2(session, panel, !all).a()
}
