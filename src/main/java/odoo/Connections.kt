package odoo

/** The connections the account sign-in goes through: [authenticator] hands out the one set. */
object Connections {
    @Volatile
    var signIn: Authenticator? = null

    fun authenticator(): Authenticator = signIn!!
}

/** Signs in to the server at a URL with a name, email and phone. */
interface Authenticator {
    suspend fun signIn(url: String, name: String?, email: String, phone: String?): Any?
}
