package app.shortcut2

/**
 * What a shortcut does. The declaration order matters: ShortcutRepository branches on the ordinal
 * (0 opens a record form, 6 the phone's calls). [code] is the key stored in the workspace JSON.
 */
enum class RecordType(val code: String) {
    NEW_RECORD("new_record"),
    FIND("find"),
    MY_DAY("my_day"),
    PLAN("plan"),
    LEAD_QUEUE("lead_queue"),
    TODAY("today"),
    CALLS("calls"),
    ADD_SCREEN("add_screen"),
    OPEN_APP("open_app"),
    TEMPLATE_REPLY("template_reply");

    companion object : RecordTypeCompanion
}
