package app.ui3

/**
 * The sample capture sheet's (ActionRunnable 11) tab pick (kind 1) and screenshot switch (kind 0):
 * the sheet shows fixed sample values, so neither changes anything.
 */
class PreviewCallback(val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) = Unit
}
