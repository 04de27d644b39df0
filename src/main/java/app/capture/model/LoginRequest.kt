package app.capture.model

/**
 * A pending login: the server's base URL, the login endpoint, whether the same identity is expected
 * afterwards, and the databases to choose from.
 */
data class LoginRequest(
    val baseUrl: String,
    val loginUrl: String,
    val expectSameIdentity: Boolean,
    val dbChoices: List<String>
) {
    /** [expectSameIdentity] under the name ActionRunnable2 16 reads. */
    val remember: Boolean get() = expectSameIdentity
}
