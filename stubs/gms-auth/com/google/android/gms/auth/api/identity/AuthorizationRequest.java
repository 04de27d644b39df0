// Stand-in for Google Identity's AuthorizationRequest (play-services-auth is not served): the
// requested scopes and account, built the way the app builds it; called members only.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> requestedScopes;
    private final Account account;

    private AuthorizationRequest(List<Scope> requestedScopes, Account account) {
        this.requestedScopes = requestedScopes;
        this.account = account;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Scope> getRequestedScopes() {
        return requestedScopes;
    }

    public Account getAccount() {
        return account;
    }

    public static final class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private Account account;

        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(scopes, account);
        }
    }
}
