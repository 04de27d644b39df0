// Stand-in for Google Identity's AuthorizationResult (play-services-auth is not served): the
// access token, the granted scopes, the account and, when consent is needed, its screen; called
// members only.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.util.List;

public final class AuthorizationResult {
    private final String accessToken;
    private final List<String> grantedScopes;
    private final String email;
    private final PendingIntent pendingIntent;

    public AuthorizationResult(String accessToken, List<String> grantedScopes, String email, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.grantedScopes = grantedScopes;
        this.email = email;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /** The e-mail of the account the token belongs to; null when none was named. */
    public String getEmail() {
        return email;
    }

    /** The account the token belongs to; null when none was named. */
    public GoogleSignInAccount toGoogleSignInAccount() {
        return email == null ? null : new GoogleSignInAccount(email);
    }
}
