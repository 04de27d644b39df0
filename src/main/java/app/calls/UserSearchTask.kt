package app.calls

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import app.capture.model.IdNameRecord
import app.rules.CaptureActions
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.util.DesignSettings
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The user picker's search (the search widget CaptureActions builds): runs the picker's search for
 * [query] and lists the users it finds under the field, each row handing its user to the picker's
 * onSelect. Started on the picker's scope with an empty query at first, then after each edit
 * settles. [completion] is the compiled form's continuation slot; callers pass null.
 */
class UserSearchTask(
    private val actions: CaptureActions,
    private val query: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        val search = actions.accountProvider as suspend (String) -> Any?
        val onSelect = actions.calendarProvider as (Any?) -> Any?
        val results = actions.subjectProvider as LinearLayout
        val context = actions.context as Context
        val found = runCatching { search(query) as List<*> }
        val colors = DesignSettings.colors(context)
        results.removeAllViews()
        val users = found.getOrNull()
        if (users == null) {
            results.addView(TextStyles.create(context, "Could not search users: " + (found.exceptionOrNull()?.message ?: ""), TextStyle2.Footnote, colors.textSecondary))
            return
        }
        if (users.isEmpty()) {
            results.addView(TextStyles.create(context, "No user found.", TextStyle2.Footnote, colors.textSecondary))
            return
        }
        for (user in users) {
            val record = user as IdNameRecord
            val row = TextStyles.create(context, record.name, TextStyle2.Body, colors.textPrimary)
            row.minimumHeight = DesignSettings.dp(context, 48)
            row.gravity = Gravity.CENTER_VERTICAL
            row.isClickable = true
            row.isFocusable = true
            row.setOnClickListener { onSelect(record) }
            results.addView(row)
        }
    }
}
