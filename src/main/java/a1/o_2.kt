package a1

/** The app's service roles (the emoji metadata repo among them) under their decompiled name. */
typealias o_2 = app.dispatch.AppServices
