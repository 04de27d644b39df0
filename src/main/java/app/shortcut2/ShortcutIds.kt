package app.shortcut2

import java.util.UUID

/** New shortcut ids: "sc-" and ten random hex digits (workspace ids swap the prefix for "ws-"). */
object ShortcutIds {
    @JvmStatic
    fun newId(): String = "sc-" + UUID.randomUUID().toString().replace("-", "").take(10)

    @JvmStatic
    fun generator(): String = newId()

    @JvmStatic
    fun idGenerator(): String = newId()
}
