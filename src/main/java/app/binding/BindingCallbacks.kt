package app.binding

import app.connection.ConnectionStatus

/** Told how binding to a client's service went. */
interface BindingCallbacks {
    fun reportBinding(data: ConnectionStatus?)
}
