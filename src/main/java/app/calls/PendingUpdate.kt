package app.calls

/**
 * A settings change made ahead (ActionRunnable2 8, the restore from a pasted settings file): kind 11
 * puts the restored settings, the first of [target], in place of the stored [current] ones.
 */
class PendingUpdate(private val target: Pair<*, *>, private val kind: Int, private val current: Any?) : (Any?) -> Any? {
    override fun invoke(stored: Any?): Any? = target.first
}
