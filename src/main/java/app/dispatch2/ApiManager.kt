package app.dispatch2

import android.os.Handler
import java.util.concurrent.ConcurrentHashMap

/**
 * Owner of the API clients: binding results are handled on [handler], and each client's handler
 * is kept in [clients] by its key.
 */
class ApiManager(val handler: Handler) {
    val clients: MutableMap<ClientKey, ClientHandler> = ConcurrentHashMap()
}
