package app.filter

/** The server address a load request reads from; [connect] points it at another one. */
class LoadConnection(var address: String) {
    fun connect(address: String) {
        this.address = address
    }
}
