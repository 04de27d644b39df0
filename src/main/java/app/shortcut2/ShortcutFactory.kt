/*
 * Builds Shortcut values either from a menu catalog entry or from a bare record kind. The catalog
 * path makes a NEW_RECORD shortcut: it derives and cleans the label, then copies the entry's id,
 * model and defaults. Icon and colour names are kept only when the registry lists them. The kind
 * path uses a fixed label, icon and colour for each kind.
 */
package app.shortcut2

import app.activity.sanitizeText
import app.menu2.CatalogEntry
import app.menu2.ModelRegistry

/* ───────────── Factory ───────────── */
object ShortcutFactory {
  internal fun fromEntry(id: String, e: CatalogEntry): Shortcut {
    val base = e.label
    // Non-builtin labels get a "New " prefix unless they already have one: "Lead" becomes "New
    // Lead", while "New task" stays as it is.
    var label = if (e.builtin || base.startsWith("New ")) base else "New $base"
    label = sanitizeText(label)
    // If sanitizing leaves nothing, the raw, unsanitized base label is used instead.
    if (label.isEmpty()) label = base
    return Shortcut(
      id = id,
      kind = RecordType.NEW_RECORD,
      label = label,
      // Unknown glyph/colour names fall back to the defaults.
      icon = e.icon?.takeIf { it in ModelRegistry.iconNames } ?: "plus",
      colour = e.colour?.takeIf { it in ModelRegistry.colourNames } ?: "Gray",
      entryId = e.id,
      model = e.model,
      defaults = e.defaults
        .filterKeys { Shortcut.ID_PATTERN.matches(it) }
        .mapValues { (_, v) -> DefaultValue(v.toString(), if (v == "me") "Me" else v.toString(), false) }
    )
  }

  /** Build a "New <model>" shortcut with a freshly generated id. */
  fun createFromModel(entry: CatalogEntry): Shortcut = fromEntry(ShortcutIds.newId(), entry)

  fun defaultShortcut(kind: RecordType, id: String): Shortcut {
    // This when has no else branch, so every RecordType needs its own branch here.
    val spec = when (kind) {
      RecordType.NEW_RECORD -> Triple("New record", "plus", "Purple")
      RecordType.FIND -> Triple("Find Records", "search", "Teal")
      RecordType.MY_DAY -> Triple("My day", "sun", "Green")
      RecordType.PLAN -> Triple("Plan", "plan", "Indigo")
      RecordType.LEAD_QUEUE -> Triple("Lead queue", "tray", "Orange")
      RecordType.TODAY -> Triple("Today", "calendar", "Orange")
      RecordType.CALLS -> Triple("Calls log", "phone", "Green")
      RecordType.ADD_SCREEN -> Triple("Add another screen", "scan", "Blue")
      RecordType.OPEN_APP -> Triple("Odoo app", "grid", "Blue")
      RecordType.TEMPLATE_REPLY -> Triple("Template reply", "chat", "Purple")
    }
    // Fields not passed here keep their constructor defaults, so the shortcut has no entry, model,
    // defaults or pinned list.
    return Shortcut(
      id,
      kind,
      spec.first, icon = spec.second, colour = spec.third
    )
  }
}
