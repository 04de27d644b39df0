package app.company

/** What a company rule looks at, with its label and the hint of its input. */
enum class RuleKind(val label: String, val hint: String) {
    SOURCE_APP("App", "App name or package, e.g. WhatsApp"),
    OWN_NUMBER("My number", "Your phone number, e.g. +31 6 1234 5678"),
    EMAIL_DOMAIN("E-mail domain", "@acme.com"),
    TEXT_CONTAINS("Text contains", "A word or name in the captured text"),
}
