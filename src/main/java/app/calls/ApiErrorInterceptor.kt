package app.calls

/** The error handling of one CallStorage repository; [kind] tells which (12 lookups, 9 plans). */
class ApiErrorInterceptor(@JvmField val kind: Int)
