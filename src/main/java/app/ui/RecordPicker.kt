package app.ui

import android.content.Context
import app.capture.model.OdooClient
import app.capture.model.RecordCategory
import app.capture.model.RecordHit
import kotlinx.coroutines.CoroutineScope

/**
 * Asks which record something is about: the record search panel over every searchable model;
 * a tap on a result hands its model, id and name to [onPick]. [makeQuery] builds the client the
 * caller would search with (the panel reads the session's own).
 */
internal class RecordPicker(
    context: Context,
    scope: CoroutineScope,
    val makeQuery: () -> OdooClient,
    requestedCategory: RecordCategory,
    onPick: (String, Int, String) -> Unit,
) {
    private val panel = RecordSearchPanel(context, scope, callbacks.Task { null }, requestedCategory, selectionListener = { hit ->
        (hit as? RecordHit)?.let { onPick(it.model, it.id, it.name) }
    })

    /** The picker's view. */
    val root get() = panel.view
}
