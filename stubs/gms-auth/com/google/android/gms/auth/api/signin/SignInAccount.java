// Stand-in for Google sign-in's SignInAccount (play-services-auth is not served): the e-mail, the
// Google account and the ID token as read back from a parcel; called members only.
package com.google.android.gms.auth.api.signin;

public class SignInAccount {
    private final String email;
    private final GoogleSignInAccount googleSignInAccount;
    private final String idToken;

    public SignInAccount(String email, GoogleSignInAccount googleSignInAccount, String idToken) {
        this.email = email;
        this.googleSignInAccount = googleSignInAccount;
        this.idToken = idToken;
    }
}
