package app.companies

/** The company page's "Select all companies" (0) and "Add rule" (1) actions. */
typealias CompanyAction = RefreshAction
