package app.ui

/** Told after each entry of a queue run (VelmeLor.syncPending): how many are done, of how many, and the one now handled. */
fun interface ProgressListener {
    fun onProgress(done: Int, total: Int, name: String)
}
