package app.install

/** Receives the profile installer's diagnostics and its result code (with a Throwable on failures). */
interface ResultCallback {
    fun reportDiagnostic()

    fun reportResult(resultCode: Int, data: Any?)
}
