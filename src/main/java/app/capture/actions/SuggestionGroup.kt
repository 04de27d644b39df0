package app.capture.actions

/**
 * The cards of the selected-text sheet, in the order ResultDialogFactory lays them out and tints
 * them (by ordinal: create, existing records, WhatsApp, smart help, more).
 */
enum class SuggestionGroup(val label: String) {
    CREATE("Create"),
    EXISTING("Add to a record"),
    WHATSAPP("WhatsApp"),
    SMART("Smart help"),
    MORE("More"),
}
