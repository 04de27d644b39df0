package androidx.lifecycle

/** The lifecycle events under their decompiled name. */
typealias l_2 = Lifecycle.Event
