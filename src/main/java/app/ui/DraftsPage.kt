package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import app.calls.DispatchRunnable
import app.capture.model.ModelInfo
import app.capture.model.OdooModels
import app.util.OverlayBootstrap
import kotlin.jvm.internal.Ref
import outbox.AppContainer
import outbox.DraftData
import outbox.DraftStore
import outbox.DraftSummary

/**
 * The capture form (the "form" screen extra): a new record of one type, with the shared text and
 * its source above it, Save, and the drafts kept to finish later, each resumable or deletable.
 */
internal class DraftsPage(
    private val presetModel: String = "lead",
    private val sourceText: String = "",
    private val sourceNote: String = "",
) : Page() {

    lateinit var host: Navigator
    val store: DraftStore get() = AppContainer.repositoryLazy.value as DraftStore
    var currentForm: FormWidget? = null
    private lateinit var kit: WidgetKit
    private lateinit var formArea: LinearLayout
    private lateinit var draftList: LinearLayout
    var source = ""

    override fun getTitle(): String = "New record"

    override fun build(host: Navigator): View {
        this.host = host
        kit = WidgetKit(host.context)
        val section = kit.createSection(getTitle(), { host.back() }, false)
        val scroll = ScrollView(host.context)
        val column = kit.createColumn()
        formArea = kit.createColumn()
        draftList = kit.createColumn()
        column.addView(formArea, kit.createLayoutParams())
        column.addView(draftList, kit.createLayoutParams())
        scroll.addView(column)
        (section.secondary as LinearLayout).addView(scroll, kit.createLayoutParams())
        showForm(OdooModels.findModel(presetModel), sourceText, scroll)
        refreshDrafts()
        return section.primary
    }

    /** Replaces the form with an empty one of [type], the captured [text] shown above it. */
    private fun showForm(type: ModelInfo, text: String, scroll: ScrollView) {
        currentForm?.dispose()
        formArea.removeAllViews()
        source = text
        val ctx = host.context
        if (text.isNotBlank()) {
            formArea.addView(kit.createFootnote("$sourceNote: $text", kit.theme.textSecondary), kit.createLayoutParams())
        }
        // In the capture panel, once the form has loaded, DispatchRunnable 17 binds the panel's values and a restored draft.
        val created = Ref.ObjectRef<FormWidget>()
        val form = FormWidget(ctx, type, SearchDispatcher.forUser(host, 0), host.scope, null, FormOptions(emptyList()), 0) { (host as? CaptureFormPanel)?.let { it.handler.post(DispatchRunnable(it, 17, created)) } }
        created.element = form
        currentForm = form
        formArea.addView(form.primaryContainer, kit.createLayoutParams())
        val progress = kit.createColumn()
        val results = kit.createColumn()
        val save = kit.createButton("Save to Odoo", true, false) {}
        save.setOnClickListener(LoginClickListener(Ref.BooleanRef(), this, scroll, save, progress,
            Ref.ObjectRef<ModelInfo>().apply { element = type }, Ref.ObjectRef<String?>(), host, results, ctx,
            AppContainer.outboxQueue.plans("form")))
        // In the capture panel the quick-capture sheet's own Save saves the form.
        if (host !is CaptureFormPanel) formArea.addView(save, kit.createLayoutParams())
        formArea.addView(progress, kit.createLayoutParams())
        formArea.addView(results, kit.createLayoutParams())
    }

    /** Lists the kept drafts, newest first, each with Resume and Delete. */
    fun refreshDrafts() {
        draftList.removeAllViews()
        val drafts = synchronized(store.lock) { store.loadDrafts() }.sortedByDescending { it.updatedAt }
        if (drafts.isEmpty()) return
        kit.addHeader(draftList, "Drafts")
        for (d in drafts) {
            val summary = DraftSummary(d.id, d.typeId, d.captureText, d.updatedAt, false, 0)
            val label = OdooModels.findModel(d.typeId).label
            draftList.addView(kit.createPreference(d.displayTitle(), label) { DraftTask(this, summary, 0).invoke() })
            draftList.addView(kit.createLinkRow("Delete this draft") { DraftTask(this, summary, 1).invoke() })
        }
    }

    /** Opens a kept draft again in the capture panel (OverlayService.restoreDraft): its form with its values and captured text. */
    fun onResume(full: DraftData, shot: ByteArray?) = OverlayBootstrap.showOverlay(host.context, full, shot)

    override fun onHide() {
        currentForm?.dispose()
    }

    companion object {
        /** One save step's line: green when it is done, red when it failed. */
        @JvmStatic
        fun buildStatusRow(context: Context, text: String, good: Boolean): View {
            val kit = WidgetKit(context)
            return kit.createText(text, 14f, if (good) kit.theme.success else kit.theme.danger, false)
        }
    }
}
