/*
 * Applies one edit, chosen by kind, to the owner's current shortcut: a copy placed right after it,
 * a move to the front, a pending name, new find models, or removal. Kinds 0, 1 and the default
 * edit the ShortcutStore they receive; kind 3 goes through owner.applyEdit and then re-renders.
 */
package app.shortcut

import app.activity.sanitizeText
import app.shortcut2.ShortcutStore

class ShortcutActions(
    private val owner: ShortcutScreen,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(thisRef: Any?) {
        val target = owner
        when (kind) {
            0 -> { val a = (thisRef as ShortcutStore); val id = target.shortcutId; val i = a.shortcuts.indexOfFirst { it.id == id }
                    // A copy is made only when the id is found and fewer than 60 shortcuts exist;
                    // its labels get a sanitized " (copy)" suffix.
                    if (i >= 0 && a.shortcuts.size < 60) { val src = a.shortcuts[i]; val copy = src.copy(id = a.newId(),
                        label = sanitizeText(src.label + " (copy)"),
                        labels = src.labels.mapValues { (_, v) -> sanitizeText("$v (copy)") })
                        val next = a.shortcuts.toMutableList(); next.add(i + 1, copy); a.setShortcuts(next) } }
            1 -> { val a = (thisRef as ShortcutStore); val id = target.shortcutId; val i = a.shortcuts.indexOfFirst { it.id == id }
                    a.moveShortcut(i, 0) }
            2 -> target.pendingName = thisRef as String
            3 -> { val cs = thisRef as Set<*>; target.applyEdit { mapShortcut(target.shortcutId) { it.copy(findModels = cs.map { m -> m.toString() }) } }; target.render() }
            else -> { val a = (thisRef as ShortcutStore); val id = target.shortcutId; a.setShortcuts(a.shortcuts.filter { it.id != id }) }
        }
    }
}
