package contacts

import com.google.android.gms.common.api.Api

/**
 * One Google API client's connection: [resume] connects [client] again unless it is connected or
 * connecting, and [session] hears how the binding to Play services ended (TaggedRunnable 13); once
 * its account is signed out the client is disconnected (TaggedRunnable 14).
 */
class ContactCache(val client: Api.Client, private val session: ContactSession) {
    fun resume() {
        if (!client.isConnected && !client.isConnecting) {
            client.connect { result -> session.callback.onResult(result) }
        }
    }
}
