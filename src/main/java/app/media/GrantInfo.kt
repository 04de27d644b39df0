package app.media

/**
 * id and name are plain arguments that are not stored.
 */
class GrantInfo(
  val owner: OwnerKind?, id: String, val label: String, name: String,
  val sizeLabel: String?, val ref: String? = null, val kind: String? = null,
)

/** The key of the attachment the item became ([sizeLabel]); null when it was not attached. */
val GrantInfo.folder: String? get() = sizeLabel

/** Why the item was not attached ([ref]); null when it was. */
val GrantInfo.summary: String? get() = ref

/** The label of the earlier screen or file with the same bytes ([kind]); null when none. */
val GrantInfo.note: String? get() = kind
