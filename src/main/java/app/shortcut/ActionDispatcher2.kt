/*
 * Carries out one callback of a WorkspaceSetupView, picked by kind. Kinds 0 and 1 post a
 * SetupActionTask to the screen's body, with 11 and the message or with 10 and the result sink.
 * Any other kind saves or deletes the session's slot for its current id, runs the hub's listeners
 * and re-renders the screen.
 */
package app.shortcut

import app.menu2.ResultSink
import app.settings2.CaptureHub

/**
 * Callbacks of the workspace screen; [kind] selects which one runs.
 */
class ActionDispatcher2(
    val owner: WorkspaceSetupView,
    val kind: Int
) : (Any?) -> Any {
    override fun invoke(parameter: Any?): Any {
        when (kind) {
            0 -> {
                val message = parameter as String
                // post queues the task on the body view, so it runs later on the UI thread and not
                // inside this call.
                owner.body.post { SetupActionTask(owner, 11, message)() }
            }

            1 -> {
                val out = parameter as ResultSink
                owner.body.post { SetupActionTask(owner, 10, out)() }
            }

            else -> {
                // Saves or drops the session state for the current id, then notifies listeners.
                val clear = parameter as Boolean
                val gate = CaptureHub.session
                synchronized(gate) {
                    // A zero or negative id skips the save, the delete and the state reset below;
                    // the listeners still run.
                    val id = (gate.versionProvider() as Number).toInt()
                    if (id > 0) {
                        if (clear) {
                            val store = gate.store
                            val state = gate.getWorkspaceState()
                            synchronized(store) {
                                // When the flag is true, the state is written only if no slot
                                // exists yet for this id, so an existing slot is kept.
                                if (id > 0 && !store.hasSlot(id)) {
                                    val json = state.toJson().toString()
                                    store.slotFile(id).writeFileText(json)
                                }
                            }
                        } else {
                            gate.store.deleteSlot(id)
                        }
                        gate.workspaceState = null
                        gate.fieldCache = null
                        gate.pendingState = null
                        gate.notifyListeners()
                    }
                }
                for (task in CaptureHub.listeners) {
                    // runCatching swallows a listener's failure, so the later listeners still run
                    // and render is reached.
                    runCatching { task() }
                }
                owner.render()
            }
        }
        return Unit
    }
}
