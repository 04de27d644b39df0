package authsupport;

import android.util.Log;

/** The log of the token calls to the auth service. */
public final class AuthLog {
    public static final AuthLog instance = new AuthLog("GoogleAuthUtil");

    private final String tag;

    private AuthLog(String tag) {
        this.tag = tag;
    }

    public void warn(String message) {
        Log.w(tag, message);
    }
}
