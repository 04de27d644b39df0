// Stand-in for Google sign-in's GoogleSignInOptions (play-services-auth is not served): the options
// as read back from a parcel; called members only.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInOptions {
    private final ArrayList<?> scopes;
    private final Account account;
    private final String serverClientId;
    private final List<?> extensions;

    public GoogleSignInOptions(int versionCode, ArrayList<?> scopes, Account account, boolean forceCodeForRefreshToken,
            boolean serverAuthCodeRequested, boolean idTokenRequested, String serverClientId, String nonce,
            List<?> extensions, String logSessionId) {
        this.scopes = scopes;
        this.account = account;
        this.serverClientId = serverClientId;
        this.extensions = extensions;
    }

    /** The options as the sign-in storage keeps them (JSON); throws when the text is not JSON. */
    public static GoogleSignInOptions b(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        String accountName = object.optString("accountName", null);
        return new GoogleSignInOptions(3, new ArrayList<>(), accountName == null ? null : new Account(accountName, "com.google"),
                object.optBoolean("forceCodeForRefreshToken"), object.optBoolean("serverAuthRequested"),
                object.optBoolean("idTokenRequested"), object.optString("serverClientId", null), null, new ArrayList<>(), null);
    }

    /** The parcelled extensions, kept as sent (none when absent). */
    public static List<?> c(ArrayList<?> extensions) {
        return extensions == null ? new ArrayList<>() : extensions;
    }
}
