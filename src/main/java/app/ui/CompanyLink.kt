package app.ui

/** A link to open for a company: [ref] is its address. */
class CompanyLink(val ref: String)
