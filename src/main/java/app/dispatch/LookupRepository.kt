package app.dispatch

import app.calls.ApiErrorInterceptor

/** A repository over one source ([api]: the lookup store or the call log), whose errors go through [dispatch]. */
class LookupRepository {
    @JvmField var api: Any? = null
    @JvmField var dispatch: ApiErrorInterceptor? = null
}
