package app.shortcut2

class ShortcutStore(initial: List<Shortcut>) {
  /**
   * The first shortcut with a given id is kept and later duplicates are dropped.
   */
  var shortcuts: List<Shortcut> = initial.distinctBy { it.id }
  val history = ArrayDeque<List<Shortcut>>()
  val idGenerator: () -> String = ShortcutIds::newId

  fun newId(): String = idGenerator()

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

  /**
   * Puts a copy of shortcut [id] right after it, with a new id and " (copy)" after its name and
   * every translation; refused at 60 shortcuts or for an unknown id.
   */
  fun duplicateShortcut(id: String): Boolean {
    val i = shortcuts.indexOfFirst { it.id == id }
    if (i < 0 || shortcuts.size >= 60) return false
    val src = shortcuts[i]
    val copy = src.copy(id = idGenerator(), label = app.activity.sanitizeText(src.label + " (copy)"),
      labels = src.labels.mapValues { (_, v) -> app.activity.sanitizeText("$v (copy)") })
    return setShortcuts(shortcuts.toMutableList().apply { add(i + 1, copy) })
  }

  /** Puts back the list before the last change; false when there is nothing to undo. */
  fun undo(): Boolean {
    shortcuts = history.removeLastOrNull() ?: return false
    return true
  }

  fun mapShortcut(id: String, transform: (Shortcut) -> Shortcut): Boolean {
    // The original id is restored, so a transform cannot rename a shortcut. An unknown id leaves
    // the list equal and returns false.
    val mapped = shortcuts.map { if (it.id == id) transform(it).copy(id = id) else it }
    return setShortcuts(mapped)
  }

  companion object {
    /** [addShortcut] on [store], the decompiled static form ActionDispatcher2 calls. */
    @JvmStatic fun addShortcut(store: ShortcutStore, shortcut: Shortcut): Boolean = store.addShortcut(shortcut)
  }
}
