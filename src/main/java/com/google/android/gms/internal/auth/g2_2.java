package com.google.android.gms.internal.auth;

/** The builder of a Play services API's client, under its decompiled name; kind 5 is the client telemetry API's. */
public final class g2_2 {
    public final int kind;

    public g2_2(int kind) {
        this.kind = kind;
    }
}
