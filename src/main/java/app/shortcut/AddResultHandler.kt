/*
 * Receives the value a picker screen hands back and turns it into a new shortcut on the owner
 * page. Kind 0 expects a RecordType and builds a default shortcut with a fresh id; any other kind
 * expects a CatalogEntry and builds the shortcut from it. Both branches first go back from the
 * picker, then save and confirm only when the editor accepts the shortcut.
 */
package app.shortcut

import app.menu2.CatalogEntry
import app.shortcut2.ShortcutIds
import app.shortcut2.RecordType
import app.shortcut2.ShortcutFactory

class AddResultHandler(
    val owner: ShortcutsPage,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(result: Any?): Any? {

        when (kind) {

            0 -> {
                val type = result as RecordType

                owner.host.back()

                val shortcut = ShortcutFactory.defaultShortcut(
                    type,
                    ShortcutIds.newId()
                )

                // Saving and the message follow only when addShortcut returns true; a refused add
                // leaves the list and storage as they were and shows nothing in this branch.
                if (owner.editor.addShortcut(shortcut)) {
                    owner.saveShortcuts()
                    owner.showMessage("Added ${shortcut.label}")
                }

                return Unit
            }

            else -> {
                val model = result as CatalogEntry

                owner.host.back()

                val added = ShortcutFactory.createFromModel(model)

                if (owner.editor.addShortcut(added)) {
                    owner.saveShortcuts()
                    owner.showMessage("Added ${added.label}")
                } else {
                    // Shown whenever addShortcut returns false for a catalog entry, so every
                    // refusal is reported as a full list.
                    owner.showMessage("The list is full (60). Remove one first.")
                }

                return Unit
            }
        }
    }
}
