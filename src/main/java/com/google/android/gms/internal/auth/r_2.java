package com.google.android.gms.internal.auth;

import android.os.IBinder;

import binder.RemoteProxy;

/** Proxy of a remote auth service binder, under its decompiled name; kind 1 is the auth manager service. */
public final class r_2 extends RemoteProxy implements p0 {
    public final int kind;

    public r_2(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor);
        this.kind = kind;
    }
}
