package app.settings2

import app.menu2.CatalogEntry

/**
 * Plain holder; ActionMapper kind 1 maps it to its lowercased label.
 */
class OptionItem constructor(
  val key: String,
  val label: String,
  val setting: CatalogEntry
) {
}
