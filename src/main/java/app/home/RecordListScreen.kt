/*
 * A page that lists the records matching one ListFilter. build() creates the header, a scrollable
 * panel and a spinner, then calls load(). load() hands the query to openInOdooTask, which calls
 * render() with the catalog or an error. render() replaces the panel's contents with an error
 * banner, an empty state, or rows grouped by deadline bucket. The loading flag and the row limit
 * are shared with the actions and the task, and build() must run before load() or render().
 */
package app.home

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.capture.model.SessionManager
import app.filter.FilterBuilder
import app.filter.FilterSpec
import app.filter.InsightsManager
import app.odoo.sync.OdooCaptureFields
import app.filter.ListFilter
import app.filter.ModelCatalog
import app.odoo.sync.DeadlineBucket
import overlay.ItemCard as AgendaRow
import overlay.ViewFactory
import app.ui.BlockLayout
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui3.HeaderBar
import app.ui3.TextStyle2
import app.ui3.Tone
import app.ui3.ToneBanner
import app.util.DesignSettings
import app.util.IconButtons
import app.util.LoadingViews
import app.util.TitleCountRow
import com.synoria.capture.R
import kotlinx.coroutines.launch

class RecordListScreen(val filter: ListFilter) : Page() {
    /**
     * A saved quick list on the connected server: each field role takes its first candidate that
     * the server's version profile does not mark absent.
     */
    constructor(spec: FilterSpec) : this(SessionManager.client().let { client ->
        val fields = OdooCaptureFields.selectRecord(spec.kind, client.serverInfo) { OdooCaptureFields.candidateFields(spec.kind) }!!
        // The domain is built once, at construction, from the spec, the user id and the current
        // time. The title is replaced with the spec's name.
        FilterBuilder.buildDomain(spec, fields, client.uid, System.currentTimeMillis()).copy(title = spec.name)
    })

    /**
     * Set in build(), and read by load(), render() and the action classes, so none of them may run
     * first.
     */
    lateinit var host: Navigator
    lateinit var content: LinearLayout
    /**
     * True from load() until openInOdooTask finishes a mode-0 query. While it is set, further
     * load() calls are dropped.
     */
    var loading = false
    /**
     * The row limit starts at 30 and grows by 30 with each "Show more".
     */
    var limit = 30

    override fun build(host: Navigator): View {
        this.host = host
        InsightsManager.initialize(host.context)
        val context = host.context
        val root = HeaderBar(context, filter.title,
            MenuAction(host, 18), listOf(
            IconButtons.createDefaultIconButton(context, R.drawable.ic_scan,
                "Refresh the list", ListAction(this, 0)),
            IconButtons.createIconButton(context,
                R.drawable.ic_link, "Open this list in Odoo",
                DesignSettings.getThemeColorsFor(context).accent, ListAction(this, 1))))
        val surface = ScrimLayout(context, ListAction(this, 2))
        val panel = AssistUtils.newVerticalLayout(context, 1)
        panel.setPaddingRelative(
            DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8),
            DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 32))
        // content must be assigned before load() runs, because render() clears and fills it.
        content = panel
        surface.addView(panel)
        root.content.addView(surface,
            ViewFactory.createLayoutParams(height = ViewGroup.LayoutParams.MATCH_PARENT))
        // The spinner stays until the first render() calls removeAllViews.
        panel.addView(LoadingViews.createLoadingView(context, 4),
            ViewFactory.createLayoutParams())
        load()
        return root
    }

    fun load() {
        // The flag is set before the launch, so a second call made before the task resumes cannot
        // start another query.
        if (loading) return
        loading = true
        host.scope.launch { openInOdooTask(this@RecordListScreen, 0) }
    }

    /**
     * An error takes precedence over any catalog. A null catalog and an empty one both show the
     * "Nothing here" block.
     */
    fun render(catalog: ModelCatalog?, error: String?) {
        val context = host.context
        content.removeAllViews()
        if (error != null) {
            content.addView(ToneBanner(context, Tone.Danger, "Could not load this list",
                error, "Retry", ListAction(this, 3)),
                ViewFactory.createLayoutParams())
            return
        }
        val result = catalog
        if (result == null || result.items.isEmpty()) {
            content.addView(BlockLayout(context, R.drawable.ic_check,
                "Nothing here", "No record matches this list right now."),
                ViewFactory.createLayoutParams())
            return
        }
        val items = result.items; val more = result.hasMore
        // One helper, with a reload action, is shared by every row.
        val openTask = OdooHelper(host,
            ListAction(this, 4))
        // The summary reads "1 record" for one item with no more, or "30+ records" for 30 items
        // when the server has more.
        content.addView(ViewFactory.createTextWithEllipsis(context,
            "${items.size}${if (more) "+" else ""} record${if (items.size != 1) "s" else ""} · tap one for quick actions",
            TextStyle2.Footnote, DesignSettings.getThemeColorsFor(context).textSecondary, 0),
            ViewFactory.createLayoutParams(context = context, bottom = 8))
        // Groups follow the declaration order of DeadlineBucket, and empty buckets add nothing.
        for (bucket in DeadlineBucket.values()) {
            val chunk = items.filter { it.bucket == bucket }
            if (chunk.isEmpty()) continue
            // Bucket headers are only shown once some record has a deadline.
            if (items.any { it.bucket != DeadlineBucket.NO_DEADLINE }) {
                val tone = ViewFactory.pairFor(DesignSettings.getThemeColorsFor(context), bucket).second
                content.addView(TitleCountRow.buildTitleCountRow(
                    context, bucket.label, chunk.size, tone),
                    ViewFactory.createLayoutParams(context = context, top = 8, bottom = 4))
            }
            // Every row gets the same helper and two reload callbacks, so any row action refreshes
            // the whole list.
            chunk.forEach { item -> content.addView(AgendaRow(
                context, item, openTask, ListCallback(this, 0), ListCallback(this, 1)),
                ViewFactory.createLayoutParams(context = context, bottom = 6)) }
        }
        // "Show more" raises the limit by 30 and reloads. The whole list is fetched and rendered
        // again rather than appended.
        if (more) content.addView(ViewFactory.createButtonWithDefaults(
            context, "Show more", false, ListAction(this, 5), 12),
            ViewFactory.createLayoutParams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT, context = context, top = 8))
    }

    override fun getTitle() = filter.title
}
