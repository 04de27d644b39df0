package app.dispatch2

/** The key a client's handler is kept under in [ApiManager.clients] (the library's ApiKey). */
typealias ClientKey = com.google.android.gms.common.api.internal.ApiKey<*>
