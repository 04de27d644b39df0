package app.shortcut

import app.settings2.CaptureHub
import app.settings2.ShortcutRepository

class SelectionCallback(
    private val owner: ShortcutScreen,
    private val options: List<Pair<*, *>>,
    private val kind: Int,
) : (Set<*>) -> Unit {
    /**
     * thisRef must be non-empty. first() is an index into options, whose second value must be a
     * String.
     */
    override fun invoke(thisRef: Set<*>) {
        when (kind) {
            0 -> {
                // Pending edits are flushed before the language or the stored shortcuts change.
                owner.flushPending()
                val s = options[(thisRef.first() as Number).toInt()].second as String
                owner.language = s
                owner.render()
            }
            else -> {
                owner.flushPending()
                val repo = CaptureHub.session
                // Edits are made on a repository built from the preset's shortcuts, then written
                // back to the session as one list.
                val repo2 = ShortcutRepository(repo.preset.shortcuts)
                repo2.addShortcut(owner.shortcutId) {
                    options[(thisRef.first() as Number).toInt()].second as String
                }
                repo.setShortcuts(repo2.shortcuts)
            }
        }
    }
}
