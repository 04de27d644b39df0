package app.ui2

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.IdNameRecord
import app.ui3.ThemedViews
import app.util.DesignSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A list of users to pick from: [load] runs off the main thread, then each user is a tappable
 * row that hands it to [onPick]. A failed load shows why.
 */
class UserPicker(
    context: Context,
    scope: CoroutineScope,
    load: () -> List<IdNameRecord>,
    onPick: (IdNameRecord) -> Unit,
) {
    val view: LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        val status = TextView(context).apply {
            text = "Loading users…"
            setTextColor(DesignSettings.palette().muted)
        }
        view.addView(status)
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { load() } }
                .onSuccess { users ->
                    view.removeAllViews()
                    if (users.isEmpty()) {
                        status.text = "No users found."
                        view.addView(status)
                    }
                    for (user in users) {
                        view.addView(ThemedViews.createTextAction(context, user.name) { onPick(user) })
                    }
                }
                .onFailure { status.text = it.message ?: "The users could not be read." }
        }
    }
}
