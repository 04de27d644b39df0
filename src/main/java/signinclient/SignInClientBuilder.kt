package signinclient

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import signin.SignInCallback

/** Google Identity's authorization client for [activity] (Identity.getAuthorizationClient). */
class SignInClientBuilder(activity: Activity, options: SignInCallback) {

    private val client = Identity.getAuthorizationClient(activity)

    /** The consent screen's answer in [data]; throws the API's ApiException when it holds none. */
    fun resultFromIntent(data: Intent): AuthorizationResult = client.getAuthorizationResultFromIntent(data)
}
