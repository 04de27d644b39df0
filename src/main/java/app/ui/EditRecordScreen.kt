package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.calls.DispatchLambda
import app.calls.InterceptFrameLayout
import app.capture.model.OdooModels
import app.ui3.HeaderBar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Edits one Odoo record (the "edit" screen extra, or Edit on a record page): the record type's
 * form, "Save changes" and Archive / Restore, each outcome listed under the buttons.
 * [model] is the record's Odoo model (res.partner), or a record type id (lead); an Odoo model
 * no record type saves to gets its generated "g:" type (findModel would give the lead type).
 */
class EditRecordScreen(
    val recordId: Int,
    val companyId: Int,
    val model: String,
    private val recordTitle: String,
) : Page() {

    lateinit var host: Navigator
    private var form: FormWidget? = null

    override fun getTitle(): String = recordTitle.ifBlank { "Edit record" }

    override fun build(host: Navigator): View {
        this.host = host
        val ctx = host.context
        val kit = WidgetKit(ctx)
        val section = kit.createSection(getTitle(), { host.back() }, false)
        val body = section.secondary as LinearLayout
        // Set while a save runs: the frame swallows touches so the form cannot change mid-save.
        val busy = Ref.BooleanRef()
        val intercepting = Ref.BooleanRef()
        val scroll = ScrollView(ctx)
        val column = kit.createColumn()
        val frame = InterceptFrameLayout(ctx, intercepting)
        val widget = FormWidget(ctx, OdooModels.allModels().firstOrNull { it.description == model } ?: OdooModels.findModel(model).takeIf { it.id == model } ?: OdooModels.findModel("g:$model"), SearchDispatcher.forUser(host, 1), host.scope, null, FormOptions(emptyList()), 1, recordId)
        form = widget
        frame.addView(widget.primaryContainer)
        column.addView(frame, kit.createLayoutParams())
        val progress = kit.createColumn()
        val results = kit.createColumn()
        val save = kit.createButton("Save changes", true, false) {}
        save.setOnClickListener(LoginClickListener(busy, widget, scroll, intercepting, frame, save, ctx, progress, host, this, results))
        column.addView(save, kit.createLayoutParams())
        column.addView(progress, kit.createLayoutParams())
        column.addView(results, kit.createLayoutParams())
        val archive = kit.createButton("Archive", false, false) {}
        // Shown by DispatchLambda 7 once the record has loaded, when its model has a boolean active field.
        archive.visibility = View.GONE
        archive.setOnClickListener(PlanActionListener(widget, Ref.BooleanRef(), archive, host, results, this, ctx))
        widget.callback = { DispatchLambda(RecordDetailPage(widget.getRecord()?.let(::DetailRecord)), (section.primary as HeaderBar).titleView, archive, 7)(it) }
        column.addView(archive, kit.createLayoutParams())
        scroll.addView(column)
        body.addView(scroll, kit.createLayoutParams())
        return section.primary
    }

    override fun onHide() {
        form?.dispose()
    }

    companion object {
        /** One outcome line: green for done, red for a problem (the same row as a draft's save step). */
        @JvmStatic
        fun buildResultRow(context: Context, text: String, good: Boolean): View =
            DraftsPage.buildStatusRow(context, text, good)

        /** Scrolls [scrollView] so that [target], a row inside [container], shows near the top. */
        @JvmStatic
        fun scrollToView(context: Context, target: LinearLayout, container: LinearLayout, scrollView: ScrollView) {
            ScrollToViewRunnable(scrollView, target, container, context).run()
        }

        /**
         * Saves the form's changes. An invalid field is scrolled into view instead; while the save
         * runs, [busy] blocks a second tap and [intercepting] makes [frame] swallow touches.
         * [force] saves over values somebody else changed in Odoo meanwhile.
         */
        @JvmStatic
        fun save(
            busy: Ref.BooleanRef,
            form: FormWidget,
            scroll: ScrollView,
            intercepting: Ref.BooleanRef,
            frame: InterceptFrameLayout,
            button: TextView,
            context: Context,
            progress: LinearLayout,
            host: Navigator,
            screen: EditRecordScreen,
            results: LinearLayout,
            force: Boolean,
        ) {
            if (busy.element) return
            val invalid = form.getFirstInvalidView()
            if (invalid != null) {
                scroll.post(ScrollToViewRunnable(scroll, invalid, results, context, 0))
                return
            }
            val record = form.getRecord() ?: return
            val api = form.lastEvent ?: return
            busy.element = true
            intercepting.element = true
            frame.alpha = 0.5f
            button.isEnabled = false
            button.alpha = 0.5f
            button.text = "Saving…"
            progress.removeAllViews()
            results.removeAllViews()
            host.scope.launch {
                saveChangesJob(busy, intercepting, frame, button, progress, screen, context, form, api, record, force, scroll, results, host)
            }
        }
    }
}
