package app.odoo.sync2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The sign-in storage: b its preferences, a the lock they are read and cleared under.
 */
public final class b_2 {
    private static b_2 instance;

    public final ReentrantLock a = new ReentrantLock();
    public final SharedPreferences b;

    private b_2(Context context) {
        b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /** The one storage of the app. */
    public static synchronized b_2 a(Context context) {
        if (instance == null) {
            instance = new b_2(context.getApplicationContext());
        }
        return instance;
    }

    /** The saved default account's id, or null. */
    public String b() {
        return d("defaultGoogleSignInAccount");
    }

    /** The stored value of key, or null. */
    public String d(String key) {
        a.lock();
        try {
            return b.getString(key, null);
        } finally {
            a.unlock();
        }
    }

    /** The key of a value stored per account: prefix, a colon, the account. */
    public static String f(String prefix, String account) {
        return prefix + ":" + account;
    }
}
