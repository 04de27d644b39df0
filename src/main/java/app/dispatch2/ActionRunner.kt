/*
 * Forwards binding results to an ApiManager for one client. Both report methods cast host to
 * ApiManager, so they work only on an object built with the first constructor, which stores the
 * owner in host, the ApiClient in settings and the ClientKey in target. reportBinding hands the
 * work to the owner's handler thread, while reportFailure calls the client's handler directly on
 * the caller's thread.
 */
package app.dispatch2

import app.api.ApiClient
import app.binding.BindingCallbacks
import app.capture.CaptureState
import app.connection.ConnectionStatus
import app.dispatch.DispatchTask
import java.util.ArrayList

/**
 * Passes service-binding results of a client on to the [ApiManager] that owns it.
 * The second constructor holds the fields of a capture session instead.
 */
class ActionRunner : BindingCallbacks {

    companion object {
        private const val CLEAR = 14
    }

    constructor(owner: ApiManager, delay: ApiClient, handler: ClientKey) {
        host = owner
        pending = null
        label = null
        ready = false
        settings = delay
        target = handler
    }

    constructor(
        x: String?,
        customerName: String,
        state: CaptureState?,
        items: ArrayList<Any>?,
        projectName: String?,
        transcript: String,
        delta: Boolean,
        color: ArrayList<Any>?,
    ) {
        settings = x
        target = customerName
        pending = items
        label = projectName
        host = transcript
        ready = delta
    }

    override fun reportBinding(data: ConnectionStatus?) {
        val self = host as ApiManager

        // Posts rather than runs in place, so the DispatchTask runs on the owner's handler thread,
        // tagged with CLEAR and false.
        self.handler.post(DispatchTask(this, data, CLEAR, false))
    }

    fun reportFailure(data: ConnectionStatus?) {
        val self = host as ApiManager
        // The target key picks this client's handler out of the owner's map; with no entry there
        // the failure is dropped silently.
        val handler = self.clients[target as ClientKey] as ClientHandler?

        if (handler != null) {
            handler.onFailure(data)
        }
    }

    val host: Any?

    var pending: ArrayList<Any>?
    var label: String?

    var ready: Boolean

    val settings: Any?

    val target: Any?
}
