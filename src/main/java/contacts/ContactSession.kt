package contacts

import com.google.android.gms.common.ConnectionResult

/**
 * A sign-in attempt to Google Play services: [callback] hears how it ended (the TaggedRunnable of
 * kind 15 reports SIGN_IN_REQUIRED, 4).
 */
class ContactSession(val callback: Callback) {
    fun interface Callback {
        fun onResult(result: ConnectionResult)
    }
}
