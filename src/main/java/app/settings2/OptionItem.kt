/*
 * Pairs an option's key and display label with an optional catalog entry.
 */
package app.settings2

import app.menu2.CatalogEntry

class OptionItem constructor(
  @JvmField val key: String,
  @JvmField val label: String,
  val setting: CatalogEntry?
) {
}
