@file:JvmName("SetListModes")
package overlay

/**
 * The settings transform that stores a typed list ([ContactTransform]); mode 0 puts the own
 * numbers and e-mails of the toolbar settings.
 */
internal fun SetListMode(keys: List<String>, mode: Int): (Any?) -> Any? = ContactTransform(ArrayList(keys), mode)
