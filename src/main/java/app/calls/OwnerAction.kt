package app.calls

import app.ui.DuplicateCheckPanel

/**
 * DuplicateCheckPanel's own callbacks: kind 14 is a form field's change (shows or hides fields
 * again); kind 12, "Add to existing" / "Pick another one", opens or closes the update form under
 * the duplicate warning.
 */
class OwnerAction(private val kind: Int, private val panel: DuplicateCheckPanel) : () -> Unit {
  override fun invoke() {
    when (kind) {
      14 -> panel.updateVisibility()
      else -> {
        panel.expanded = !panel.expanded
        panel.rebuild()
      }
    }
  }
}
