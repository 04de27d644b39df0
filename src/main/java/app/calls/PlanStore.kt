package app.calls

import android.content.Context
import android.widget.TextView
import shared.Plan

/**
 * A plan view's state while its plan loads: TaskRunnable 13 hands it the loaded [plan] and [title],
 * and [render] shows the title and the plan's steps, one a line.
 */
class PlanStore(context: Context) {
    var loading = true
    var plan: Plan? = null
    var title: String? = null
    private val text = TextView(context)

    fun view(): TextView = text

    fun render() {
        val lines = ArrayList<String>()
        title?.let { lines.add(it) }
        plan?.steps?.forEachIndexed { index, step -> lines.add("${index + 1}. $step") }
        text.text = if (loading) "Loading…" else lines.joinToString("\n")
    }
}
