package app.rules

/**
 * What a rule run knows of the form: its fields (id, display name), its choice values with their
 * display texts, and the notices raised so far.
 */
class FormConfig(val listed: List<Field>, val choices: Map<String, Option>, val notices: List<Notice>) {
    class Field(val id: String, val name: String)
    class Option(val value: Any?, val display: String)
}
