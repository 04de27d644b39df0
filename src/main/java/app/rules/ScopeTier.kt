package app.rules

/** Where a learned value applies: to one contact, to captures from one app, or everywhere. */
enum class ScopeTier { CONTACT, APP, GLOBAL }
