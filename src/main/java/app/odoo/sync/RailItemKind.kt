package app.odoo.sync

/**
 * The capture icons of the side rail ([ContextSettings.captureRailItems]), each run by the
 * overlay service: [label] names the icon, [iconName] its drawable without the ic_ prefix.
 */
enum class RailItemKind(val label: String, val iconName: String) {
    DATE("Follow-up", "calendar"),
    SAVE("Save", "check"),
    CAMERA("Camera", "image"),
    OCR("Read text", "scan"),
    SHOW("Records", "eye"),
    SETTINGS("Settings", "gear"),
    HIDE("Hide", "close"),
}
