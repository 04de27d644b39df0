package app.assist.state

/** The kind of a labelled contact field in screen text. */
enum class ContactType { PHONE, EMAIL, WEBSITE, ADDRESS, COMPANY, CATEGORY, JOB, GSTIN, HOURS, ABOUT }
