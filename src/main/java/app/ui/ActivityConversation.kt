package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.activity3.Activity2
import app.ui3.Tone
import app.ui3.ToneBanner

/** The log under an activity draft: each save's outcome ([bubble]), Odoo's field messages ([issueRow]) and the saved activity ([activityViews]). */
class ActivityConversation(private val context: Context) {
    val messages: LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun bubble(text: String, success: Boolean): View = ToneBanner(context, if (success) Tone.Success else Tone.Danger, text)

    fun issueRow(message: String): View = TextView(context).apply { text = "\u2022 $message" }

    fun appendCard(card: View) = messages.addView(card)

    fun activityViews(activity: Activity2): List<View> = listOf(
        TextView(context).apply { text = listOf(activity.activityTypeName, activity.summary).filter { it.isNotBlank() }.joinToString(": ") },
        TextView(context).apply { text = "Due ${activity.dueDate}" },
    )
}
