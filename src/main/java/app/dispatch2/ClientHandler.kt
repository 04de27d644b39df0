package app.dispatch2

import app.api.ApiClient
import app.connection.ConnectionStatus

/** Connection handling of one API client: a failed binding disconnects it and is kept in [failure]. */
class ClientHandler(val client: ApiClient) {
    var failure: ConnectionStatus? = null

    fun onFailure(data: ConnectionStatus?) {
        failure = data
        client.disconnect()
    }
}
