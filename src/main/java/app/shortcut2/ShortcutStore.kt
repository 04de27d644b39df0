package app.shortcut2

class ShortcutStore(initial: List<Shortcut>) {
  /**
   * The first shortcut with a given id is kept and later duplicates are dropped.
   */
  var shortcuts: List<Shortcut> = initial.distinctBy { it.id }
  val history = ArrayDeque<List<Shortcut>>()
  val idGenerator: () -> String = ShortcutIds::newId

  internal fun setShortcuts(list: List<Shortcut>): Boolean {
    // An equal list is a no-op: it returns false and adds no history snapshot.
    if (list == shortcuts) return false
    history.addLast(shortcuts)
    // Keep at most 50 previous snapshots.
    if (history.size > 50) history.removeFirst()
    shortcuts = list
    return true
  }

  fun addShortcut(shortcut: Shortcut): Boolean {
    // At most 60 shortcuts.
    if (shortcuts.size >= 60) return false
    // A clashing id is replaced by a generated one, and the generated id is not checked again.
    val uniqueId = if (shortcuts.any { it.id == shortcut.id }) {
      shortcut.copy(id = idGenerator())
    } else shortcut
    return setShortcuts(shortcuts + uniqueId)
  }

  fun moveShortcut(from: Int, to: Int): Boolean {
    if (from !in shortcuts.indices) return false
    // An out-of-range target is clamped to the ends; the earlier from check keeps an empty list
    // from reaching coerceIn(0, -1).
    val target = to.coerceIn(0, shortcuts.lastIndex)
    if (target == from) return false
    val moved = shortcuts.toMutableList().apply { add(target, removeAt(from)) }
    return setShortcuts(moved)
  }

  fun replaceShortcuts(next: List<Shortcut>) {
    val unique = next.distinctBy { it.id }
      .take(60)
    setShortcuts(unique)
  }

  fun mapShortcut(id: String, transform: (Shortcut) -> Shortcut): Boolean {
    // The original id is restored, so a transform cannot rename a shortcut. An unknown id leaves
    // the list equal and returns false.
    val mapped = shortcuts.map { if (it.id == id) transform(it).copy(id = id) else it }
    return setShortcuts(mapped)
  }
}
