package app.shortcut2

/**
 * What a shortcut does. The declaration order matters: ShortcutRepository branches on the ordinal
 * (0 opens a record form, 6 the phone's calls). [code] is the key stored in the workspace JSON,
 * [hint] the line the shortcut list shows under it.
 */
enum class RecordType(val code: String, val hint: String) {
    NEW_RECORD("new_record", "Create in Odoo"),
    FIND("find", "Leads, contacts, anything"),
    MY_DAY("my_day", "Due today and overdue"),
    PLAN("plan", "Activities, meetings, tasks"),
    LEAD_QUEUE("lead_queue", "Many chats, many leads"),
    TODAY("today", "Due today, overdue, quiet leads"),
    CALLS("calls", "Recent calls"),
    ADD_SCREEN("add_screen", "Add another screen to the capture"),
    OPEN_APP("open_app", "Open an Odoo app"),
    TEMPLATE_REPLY("template_reply", "Reply with a saved text");

    companion object : RecordTypeCompanion
}
