/*
 * A click action for an attachments view, chosen by kind. Kinds 0 and 1 move a text label by the
 * option's rank and select the option's screen; kind 0 uses rank minus two, so rank 5 moves to 3.
 * Any other kind clears the selection, removes the option's entries from the controller's store
 * and then resets the host state to null.
 */
package calendar.sync

import app.calls.ActionLambda
import app.media.ChoiceOption
import app.ui.AttachController

internal class StateUpdateTask(private val owner: AttachmentsView, private val data: ChoiceOption, private val kind: Int) : () -> Unit {
	override fun invoke() {
		when(kind) {
			0 -> {
				owner.textResources.moveTextLabel(data.rank - 2, data.optionId)
				owner.selectedScreen = data.optionId
			}
			1 -> {
				owner.textResources.moveTextLabel(data.rank, data.optionId)
				owner.selectedScreen = data.optionId
			}
			else -> {
				owner.selectedScreen = null
				val resources = owner.textResources
				val id = data.optionId
				val store = (resources.controller as AttachController).optionStore
				// The closed check and the removal happen under the store's lock, and
				// onEntriesChanged fires only when removeAll actually took something out.
				synchronized(store.lock) {
					if (!store.isClosed && store.entries.removeAll(ActionLambda(id, 10))) {
						store.onEntriesChanged()
					}
				}
				(resources.controller as AttachController).host.state.update(null)
			}
		}
	}
}

/** Removes the screens [match] (an ActionLambda id test, which answers a Boolean) accepts. */
private fun MutableList<app.media.MediaItem>.removeAll(match: (Any?) -> Any?): Boolean = removeIf { match(it) == true }
