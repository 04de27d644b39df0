/*
 * One function object whose kind number selects a two-string action applied to its argument. Kinds
 * 0 and 3 to 6 show shared text through an OverlayService, each with different label arguments,
 * and return Unit. Kinds 1 and 2 are equality predicates on a key/label or field/value pair. Kind
 * 7 returns an updated TileState, and kind 8 and every other kind return an updated TileSpec copy.
 */
package app.calls

import app.odoo.sync.FieldValue
import app.style.Palette
import app.text.TextCleaner
import app.tiles.TileSpec
import app.tiles.TileState
import com.synoria.capture.service.OverlayService
import java.util.TreeMap

class TextPairFunction(val kind: Int, val first: String?, val second: String?) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> {
                val service = o as OverlayService
                service.showShared(first, null, "Phone call", second)
                Unit
            }
            1 -> {
                val entry = o as KeyedLabel
                // True only when both key and label equal first and second; a null first or second
                // matches only a null value.
                entry.key == first && entry.label == second
            }
            2 -> {
                val entry = o as FieldValue
                entry.field == first && entry.value == second
            }
            3 -> {
                val service = o as OverlayService
                service.showShared(first, null, "Home", second)
                Unit
            }
            4 -> {
                val service = o as OverlayService
                service.showShared(first, null, second)
                Unit
            }
            5 -> {
                val service = o as OverlayService
                service.showShared(first, null, second, "note")
                Unit
            }
            6 -> {
                val service = o as OverlayService
                service.showShared(first, null, second, null)
                Unit
            }
            7 -> { // Rename the tile with the given id; an empty cleaned title keeps the old one.
                var st = o as TileState
                val entry = st.find(first)
                if (entry != null) {
                    // Titles are cleaned, then cut to 32 characters, so a 40-character name keeps
                    // its first 32. An unknown id returns the state unchanged.
                    val s = TextCleaner.clean(second).take(32)
                    st = st.replace(entry.copy(title = if (s.isEmpty()) entry.title else s))
                }
                st
            }
            8 -> { // English (or no language) sets the base text; other languages go into the sorted translations.
                val spec = o as TileSpec
                val current = spec.translations
                val cleaned = TextCleaner.clean(second)
                // Tags are normalised before the language is taken: "PT_br" becomes "pt-br", then
                // "pt". A null first counts as English, and a tag such as "-fr" yields an empty
                // language and sets the base text.
                val lowered = (first ?: "en").lowercase()
                val dashed = lowered.replace('_', '-')
                val language = dashed.substringBefore('-')
                if (language != "en" && language.isNotEmpty()) {
                    // An empty cleaned text removes that language's translation. Otherwise the
                    // entry is added or replaced in a new TreeMap, so keys stay sorted.
                    val map = if (cleaned.isEmpty()) {
                        current - language
                    } else {
                        TreeMap(current + (language to cleaned))
                    }
                    spec.copy(translations = map)
                } else {
                    spec.copy(text = if (cleaned.isEmpty()) spec.text else cleaned)
                }
            }
            else -> { // Unknown icons and colors fall back to the defaults.
                val spec = o as TileSpec
                val icon = first ?: spec.icon
                // first and second override only when non-null. The spec's stored icon and color
                // are checked against the palette too, so a stored value missing from Palette is
                // also replaced.
                val safeIcon = if (icon == null || !Palette.icons.contains(icon)) "plus" else icon
                val color = second ?: spec.color
                spec.copy(
                    icon = safeIcon,
                    color = if (color == null || !Palette.colors.contains(color)) "Gray" else color,
                )
            }
        }
    }
}
