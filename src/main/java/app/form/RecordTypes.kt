package app.form

/** The built-in record types' ids, in menu order; a custom model may take none of them. */
object RecordTypes {
    @JvmField
    val ALL: List<String> = listOf("lead", "contact", "applicant", "task", "ticket", "activity", "todo", "meeting", "note", "attach")
}
