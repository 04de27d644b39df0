package app.shortcut

import app.shortcut2.Shortcut
import app.shortcut2.ShortcutStore

/** The shortcut named [name] in [lang]: the default name is the label; an emptied translation is removed. */
fun Shortcut.withName(lang: String, name: String): Shortcut =
  if (lang == "en") copy(label = name)
  else copy(labels = if (name.isBlank()) labels - lang else labels + (lang to name))

fun ShortcutStore.replaceIcon(id: String, icon: String) = mapShortcut(id) { it.copy(icon = icon) }

fun ShortcutStore.replaceColour(id: String, colour: String) = mapShortcut(id) { it.copy(colour = colour) }

fun ShortcutStore.replaceFindModels(id: String, models: List<String>) = mapShortcut(id) { it.copy(findModels = models) }

/** Moves the shortcut with [id] to [index]. */
fun ShortcutStore.moveShortcut(id: String, index: Int) = moveShortcut(shortcuts.indexOfFirst { it.id == id }, index)

fun ShortcutStore.removeShortcut(id: String) = replaceShortcuts(shortcuts.filter { it.id != id })
