/*
 * Wraps an optional status and items, exposed as untyped Any.
 */
package app.media

import app.calls.StatusMessage

class ModeItems(mode: String, val status: StatusMessage?, items: List<*>) {
  val items: Any = items
}
