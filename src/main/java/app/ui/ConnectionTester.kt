package app.ui

/** The page an API-key connect reports to (SuspendAction3 case 0): the account page. */
typealias ConnectionTester = OdooAccountPage
