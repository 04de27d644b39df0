/*
 * Click action for a RecordListScreen, chosen by kind: kinds 0, 2, 3 and 4 only reload, kind 1
 * launches openInOdooTask in mode 1, and any other kind widens the list before reloading.
 */
package app.home

import kotlinx.coroutines.launch

class ListAction(
    val owner: RecordListScreen,
    val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                owner.load()
            }
            1 -> {
                owner.host.scope.launch { openInOdooTask(owner, 1) }
            }
            2 -> {
                owner.load()
            }
            3 -> {
                owner.load()
            }
            4 -> {
                owner.load()
            }
            else -> {
                // Each tap adds 30 to the limit, so 30 becomes 60 and then 90. The larger limit is
                // kept even when load() returns early because a load is already running.
                owner.limit += 30
                owner.load()
            }
        }
    }
}
