package com.google.android.gms.internal.auth;

import java.net.URL;

/**
 * The answer to one upload request: a the HTTP status, b where a redirect points (null
 * otherwise), c how long the server asks to wait before the next request, in milliseconds.
 */
public final class e0_2 {
    public final int a;
    public final URL b;
    public final long c;

    public e0_2(int status, URL redirect, long nextRequestMillis) {
        this.a = status;
        this.b = redirect;
        this.c = nextRequestMillis;
    }
}
