/*
 * Describes one shortcut: identifiers, display label, icon and optional extra value.
 */
package app.menu

class ShortcutItem(val id: String, val typeId: String, val label: String, val icon: String, val extra: String?)
