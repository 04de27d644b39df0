package com.google.android.gms.internal.auth;

import android.os.IInterface;

/** The auth service's binder interface ("com.google.android.auth.IAuthManagerService"), under its decompiled name. */
public interface p0 extends IInterface {
}
