/*
 * Runs one of two GoogleTasksPanel actions: kind 0 sets the settings' due date from value, and any
 * other kind opens value as a link.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import java.time.LocalDate
import java.util.HashSet

internal class DateOrOpenAction(val owner: GoogleTasksPanel, val value: String, val kind: Int) : () -> Unit {
  override fun invoke() {
    when (kind) {
      0 -> {
        val s = owner.settings
        val clock = s.params as () -> LocalDate
        // Only "today" and "tomorrow" yield an ISO date from the settings clock; any other value
        // clears the date to an empty string.
        s.dueDate = when (value) {
          "today" -> clock().toString()
          "tomorrow" -> clock().plusDays(1).toString()
          else -> ""
        }
        (s.editedKeys as HashSet<String>).add("due")
        owner.fillFieldsFromSettings()
      }
      else -> runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer, and runCatching
        // drops failures such as no app handling the link.
        owner.context.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(value))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
    }
  }
}
