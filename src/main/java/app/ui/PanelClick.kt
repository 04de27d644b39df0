package app.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import app.capture.model.DupeMatch

/**
 * DuplicateCheckPanel's clicks: kind 7 opens [arg], a match, in Odoo (its link, in the browser or
 * the Odoo app); kind 8 is the "More fields" / "Fewer fields" toggle of the form.
 */
class PanelClick(private val panel: DuplicateCheckPanel, private val kind: Int, private val arg: Any?) : View.OnClickListener {
  override fun onClick(v: View?) {
    when (kind) {
      7 -> runCatching {
        panel.context.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse((arg as DupeMatch).url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
      else -> {
        panel.expanded = !panel.expanded
        panel.updateVisibility()
      }
    }
  }
}
