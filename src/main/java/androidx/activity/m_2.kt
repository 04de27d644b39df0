package androidx.activity

/**
 * The fully-drawn report an activity posts, under its decompiled name: [b] tells [reporter]'s
 * listeners that the activity is fully drawn, once.
 */
class m_2(private val reporter: FullyDrawnReporter) {
    fun b() {
        if (!reporter.isFullyDrawnReported) reporter.fullyDrawnReported()
    }
}
