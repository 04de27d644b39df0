/*
 * Reorders one name in a card's pinned field list and stores it. It copies the list, swaps the
 * name one place, writes the copy into the matching shortcut in the session's shortcut list, then
 * redraws the card. The session is updated before render() is called.
 */
package app.shortcut

import app.settings2.CaptureHub
import app.shortcut2.ShortcutStore

/**
 * Moves a pinned card field one place up (kind 0) or down (any other kind).
 */
class MoveItemAction(
    val card: QuickCardEditor,
    val items: List<String>,
    val index: Int,
    val kind: Int
) : () -> Unit {

    override fun invoke() {
        if (kind == 0) {
            val copy = items.toMutableList()
            // Moves the name at index one place up. With [a, b, c] and index 2, removeAt gives c
            // and leaves [a, b], and add(1, c) gives [a, c, b]. The index must be at least 1.
            copy.add(index - 1, copy.removeAt(index))
            val hub = CaptureHub
            val store = ShortcutStore(hub.session.preset.shortcuts)
            store.mapShortcut(card.shortcutId) { it.copy(pinned = copy) }
            hub.session.setShortcuts(store.shortcuts)
            card.render()
        } else {
            val copy = items.toMutableList()
            // Moves the name one place down. With [a, b, c] and index 0, the result is [b, a, c].
            // The index must be below the last position.
            copy.add(index + 1, copy.removeAt(index))
            val hub = CaptureHub
            val store = ShortcutStore(hub.session.preset.shortcuts)
            store.mapShortcut(card.shortcutId) { it.copy(pinned = copy) }
            hub.session.setShortcuts(store.shortcuts)
            card.render()
        }
    }
}
