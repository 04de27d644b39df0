package app.dispatch

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import app.guide.GuideTopics
import app.ui.Navigator
import app.ui.Page
import app.ui.WidgetKit

/** One guide topic ([GuideTopics.articlesByKey], by [id]) as a page: its title, summary, steps and text. */
class ScenarioPage(private val id: String?) : Page() {
    private val topic = GuideTopics.articlesByKey[id]

    override fun getTitle(): String = topic?.description.orEmpty()

    override fun build(host: Navigator): View {
        val kit = WidgetKit(host.context)
        val section = kit.createSection(getTitle(), { host.back() }, false)
        val column = kit.createColumn()
        topic?.let { t ->
            t.source?.let { column.addView(kit.createText(it, 14f, kit.colors.textColor, false), kit.createLayoutParams()) }
            if (t.steps.isNotEmpty()) {
                kit.addHeader(column, "Steps")
                t.steps.forEachIndexed { i, step -> column.addView(kit.createText("${i + 1}. $step", 15f, kit.colors.textColor, false), kit.createLayoutParams()) }
            }
            for (paragraph in t.body) column.addView(kit.createText(paragraph, 15f, kit.colors.textColor, false), kit.createLayoutParams())
        }
        val scroll = ScrollView(host.context)
        scroll.addView(column)
        (section.secondary as LinearLayout).addView(scroll, kit.createLayoutParams())
        return section.primary
    }
}
