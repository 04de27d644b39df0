package app.shortcut2

data class Workspace(
  val id: String,
  val name: String,
  val roles: List<String>,
  val shortcuts: List<Shortcut>,
  val bubbleCount: Int,
  val homeOrder: List<HomeSection>,
  val findFirst: List<String>,
  val planFocus: List<String>
) {
  /** The home blocks in order. */
  val sections: List<HomeSection> get() = homeOrder

  /** The plan tabs in the workspace's order (the first opens first). */
  val planTabs: List<String> get() = planFocus

  /** [planFocus], as My day reads it (a first "tasks" puts My tasks on top). */
  val fields: List<String> get() = planFocus

  /**
   * Returns the first shortcut with this id, or null when none match.
   */
  fun findShortcut(id: String): Shortcut? {
    var i = 0
    while (i < shortcuts.size) {
      if (shortcuts[i].id == id) return shortcuts[i]
      i++
    }
    return null
  }

  /** Appends a new shortcut of [kind] named [label], with a fresh id, as [edit] completes it. */
  fun withNewShortcut(label: String, kind: RecordType, edit: (Shortcut) -> Shortcut): Workspace =
    copy(shortcuts = shortcuts + edit(Shortcut(id = ShortcutIds.newId(), kind = kind, label = label)))

  companion object {
    internal val TOKEN_PATTERN = Regex("^[A-Za-z0-9_-]{1,40}$")
    private val DOTTED_ID_PATTERN = Regex("^[a-z0-9_]+(\\.[a-z0-9_]+){0,5}$")
    internal val KNOWN_ROLES = setOf("activities", "meetings", "tasks")
  }
}
