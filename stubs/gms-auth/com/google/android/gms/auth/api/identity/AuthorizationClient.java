// Stand-in for Google Identity's AuthorizationClient (play-services-auth is not served). It asks
// no Google server: the requested account is granted the requested scopes with a local token,
// which the Google Tasks stand-in server accepts. A consent screen's answer is read back from the
// extras of its result intent. Called members only.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public final class AuthorizationClient {
    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        List<String> granted = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes()) granted.add(scope.getScopeUri());
        String email = request.getAccount() == null ? null : request.getAccount().name;
        String token = "stand-in-token-" + (email == null ? "default" : email);
        return Tasks.forResult(new AuthorizationResult(token, granted, email, null));
    }

    /** The result the consent screen put in {@code data} (token, granted scopes, e-mail); ApiException when there is none. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (token == null) throw new ApiException(Status.RESULT_INTERNAL_ERROR);
        List<String> granted = data.getStringArrayListExtra("granted_scopes");
        return new AuthorizationResult(token, granted == null ? new ArrayList<>() : granted, data.getStringExtra("email"), null);
    }
}
