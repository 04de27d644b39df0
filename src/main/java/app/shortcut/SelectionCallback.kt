package app.shortcut

import app.settings2.CaptureHub
import app.shortcut2.ShortcutStore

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
                // The chosen colour is set on an editor built from the preset's shortcuts, then written
                // back to the session as one list.
                val repo2 = ShortcutStore(repo.preset.shortcuts)
                repo2.mapShortcut(owner.shortcutId) {
                    it.copy(colour = options[(thisRef.first() as Number).toInt()].second as String)
                }
                repo.setShortcuts(repo2.shortcuts)
            }
        }
    }
}
