// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth is not served): the
// account's e-mail; called members only.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
