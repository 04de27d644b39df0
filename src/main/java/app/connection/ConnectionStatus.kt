package app.connection

/** The outcome of a Play services connection attempt (the library's ConnectionResult). */
typealias ConnectionStatus = com.google.android.gms.common.ConnectionResult
