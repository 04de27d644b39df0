// Stand-in for play-services-auth's GoogleAuthUtil (not served). The AuthorizationClient stand-in
// keeps no token cache, so clearing a token has nothing to drop. Called members only.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static void clearToken(Context context, String token) {
    }
}
