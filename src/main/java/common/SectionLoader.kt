package common

import android.widget.LinearLayout
import android.widget.TextView
import panels.SectionView
import kotlin.coroutines.Continuation

/**
 * Fills [layout] with a section's lines once [view] has read them (ActionRunnable2 15): one text
 * a line, or a short note when there are none; a failed read shows its message. [completion] is
 * the compiled form's continuation slot; callers pass null.
 */
class SectionLoader(
    @JvmField val view: SectionView,
    private val layout: LinearLayout,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : (Result<List<CharSequence>>) -> Unit {
    override fun invoke(result: Result<List<CharSequence>>) {
        layout.removeAllViews()
        val lines = result.getOrElse { listOf(it.message ?: "This section could not be loaded.") }
        for (line in lines.ifEmpty { listOf("Nothing here yet.") }) {
            layout.addView(TextView(layout.context).apply { text = line })
        }
    }
}
