package app.shortcut

import app.domain2.FieldDef
import app.ui.ActionDispatcher5
import app.ui.BlockLayout
import app.settings2.CaptureHub
import app.shortcut2.Shortcut
import app.home.ScreenCallbacks
import app.ui3.fullWidth
import app.util.LoadingViews
import com.synoria.capture.R
import kotlinx.coroutines.launch

/**
 * Shared shell for shortcut screens that show one Odoo record: a loading
 * view, an error with retry, and the request itself. Subclasses bind the
 * loaded values to views in [bindForm].
 */
abstract class RecordFormScreen(
    val shortcutId: String
) : BaseScreen() {
    var formValues: Map<String, FieldDef>? = null
    var loadError: String? = null
    var loading = false

    /**
     * Builds the form from the loaded values; called by [render].
     */
    abstract fun bindForm(values: Map<String, FieldDef>)
    /**
     * Order matters: loaded values win, then a missing model, then an error, and only then the
     * loading view.
     */
    final override fun render() {
        // Every render rebuilds the body from scratch.
        body.removeAllViews()
        formValues?.let { values ->
            // The labels are kept for the shortcut editor's default rows.
            loadRecord()?.model?.let { m -> values.forEach { (name, def) -> FieldLabels.labels["$m/$name"] = def.label } }
            bindForm(values)
            // Returns from render itself, not just from the lambda.
            return
        }
        val model = loadRecord()?.model
        if (model == null) {
            body.addView(
                BlockLayout(
                    hostContext,
                    R.drawable.ic_info,
                    "Nothing to set here",
                    "This shortcut has no record type."
                ),
                fullWidth()
            )
            return
        }
        // The error stays until a load succeeds, because formValues is checked first.
        loadError?.let { message ->
            body.addView(
                BlockLayout(
                    hostContext,
                    R.drawable.ic_cloud,
                    "Could not read the form",
                    message,
                    "Try again"
                ) { fetchRecord(model) },
                fullWidth()
            )
            return
        }
        body.addView(
            LoadingViews.createLoadingView(hostContext, SKELETON_ROWS),
            fullWidth()
        )
        // Without this guard, every render, for example from onShow, would start another request
        // while one is in flight.
        if (!loading) {
            fetchRecord(model)
        }
    }

    /**
     * Looks up this screen's shortcut by [shortcutId].
     */
    fun loadRecord(): Shortcut? =
        CaptureHub.session.preset.findShortcut(shortcutId)

    /**
     * Loads the record's values in the background; [LoadRecordCoroutine]
     * applies the result to this screen.
     */
    fun fetchRecord(model: String) {
        // Set before the launch. LoadRecordCoroutine clears it whether the load succeeds or fails.
        loading = true
        val request = ActionDispatcher5(25, model)
        val callbacks = ScreenCallbacks(5, this)
        host.scope.launch { LoadRecordCoroutine(callbacks, request)() }
    }

    companion object {
        /**
         * Number of placeholder rows in the loading view.
         */
        protected val SKELETON_ROWS: Int = 5
    }
}
