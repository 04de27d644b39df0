package app.calls

import android.app.AlertDialog
import android.content.Context
import app.action.ContactViews
import app.action.TextValue
import app.dispatch.AppServices
import android.widget.TextView
import app.settings.CallSettingsStore
import app.ui.Navigator

/**
 * One class dispatches on mode, and each constructor decides what its untyped fields hold. invoke
 * casts them back, so a field of the wrong type only fails with ClassCastException when invoked.
 */
class ActionTask2 private constructor(
    val mode: Int,
    val position: Int,
    val context: Any?,
    val task: Any?,
    val data: Any?,
    val extra: Any?,
    val views: Any?
) : Function0<Unit> {
    /**
     * Fixes mode 0, the call-tracking picker.
     */
    constructor(
        context: Context,
        data: List<*>,
        position: Int,
        extra: CallSettingsStore,
        views: Array<TextView>,
        task: Navigator
    ) : this(mode = 0, position = position, context = context, task = task, data = data, extra = extra, views = views)
    /**
     * Fixes mode 1. data, extra and views are the strings for the recents log, and extra is also
     * the number dialled.
     */
    constructor(data: String, extra: String, views: String, position: Int, context: Context, task: Navigator) : this(mode = 1, position = position, context = context, task = task, data = data, extra = extra, views = views)

    override fun invoke() {
        when (mode) {
            0 -> {
                // Preselects `position`. The click listener gets the same list, so dialog indexes
                // map onto list entries.
                AlertDialog.Builder(context as Context)
                    .setTitle("Track calls on")
                    .setSingleChoiceItems(
                        (data as Iterable<LabeledGroup>).map { it.label }.toTypedArray(),
                        position,
                        DialogClickListener(
                            extra as CallSettingsStore,
                            context as Context,
                            views as Array<TextView>,
                            data as List<*>,
                            task as Navigator,
                            0
                        )
                    )
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            1 -> {
                // The "opened" entry is logged before dialling, even when dialNumber yields no
                // TextValue.
                if (AppServices.recentsSettings.isEnabled) {
                    AppServices.recentsFile.log(
                        (data as String), position, (extra as String), (views as String), "opened"
                    )
                }
                (ContactViews.dialNumber(context as Context, (extra as String)) as? TextValue)
                    ?.let { (task as Navigator).setTitle(it.value) }
            }
            // Mode 2 and the project.task branch (no caller) stand in ActionTask4.
        }
    }
}
