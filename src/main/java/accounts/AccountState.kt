package accounts

/** The account chosen for Google Tasks: its e-mail, null when no account was chosen. */
class AccountState(val account: String?)
