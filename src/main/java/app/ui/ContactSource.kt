package app.ui

import java.util.function.Supplier
import org.json.JSONArray

/** A contact source as RemoteSyncTask's contact post reads it: the provider of the client that posts. */
internal interface ContactSource {
    val clientProvider: Supplier<ContactClient>
}

/** Posts a contact's name, email and phones. */
internal interface ContactClient {
    fun call(name: String, email: String, phones: JSONArray): Any?
}
