/*
 * Runs one action on a saved draft: action 0 reloads it and its screenshot under the store lock
 * and resumes it, and any other value deletes it and refreshes the drafts list.
 */
package app.ui

import outbox.DraftSummary

internal class DraftTask(
    private val owner: DraftsPage,
    private val draft: DraftSummary,
    private val action: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (action) {
            0 -> {
                val full = synchronized(owner.store.lock) {
                    owner.store.loadDrafts().firstOrNull { it.id == draft.id }
                }
                // No stored draft has this id any more, so the list is refreshed instead of
                // resuming.
                if (full == null) {
                    owner.host.setTitle("This draft is gone.")
                    owner.refreshDrafts()
                } else {
                    val shot = synchronized(owner.store.lock) {
                        owner.store.shotFile(draft.id).takeIf { it.exists() }?.readBytes()
                    }
                    owner.onResume(full, shot)
                }
            }

            else -> {
                owner.store.deleteDraft(draft.id)
                owner.refreshDrafts()
            }
        }
    }
}
