/*
 * Turns clipboard text into a proposed workspace import in two steps chosen by mode. Mode 0 reads
 * the clipboard into the screen's value, clears its extra and re-renders. Any other mode reads
 * that value back as a String, validates it as a set-up JSON document against the cached Odoo
 * snapshot, and stores the resulting ImportResult in the screen's extra before re-rendering. The
 * parse step therefore expects mode 0, or something else that puts a String in value, to have run
 * first; any other value type fails the cast.
 */
package app.shortcut

import android.content.ClipboardManager
import android.content.Context
import app.activity.parseSetup
import app.activity.sanitizeText
import app.menu2.ModelRegistry
import app.settings2.CaptureHub
import app.shortcut2.HomeSection
import app.shortcut2.Shortcut
import app.shortcut2.ShortcutIds
import app.shortcut2.RecordType
import app.shortcut2.Workspace
import app.workspace.ImportResult
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Runs as a no-argument function; screen is both the input and the output, and mode picks reading
 * the clipboard (0) or parsing (anything else).
 */
class ClipboardImportTask(
    val screen: SetupScreen,
    val mode: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val m = screen
                val clip = (m.hostContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                // Only the first clip item is used, coerced to text; a missing clip, an empty clip
                // or a null item all give "".
                val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0)?.coerceToText(m.hostContext)?.toString() ?: "" else ""
                // Keeping 65537 characters, one more than the parser accepts, lets the size check
                // in the parse step report an oversized paste rather than quietly importing a
                // truncated one.
                m.value = text.take(65537)
                // A stale ImportResult from an earlier parse is dropped, so the screen shows only
                // the new text.
                m.extra = null; m.render()
            }
            else -> {
                val m = screen
                val text = m.value as String
                    // The snapshot is taken once, before parsing, so every shortcut in this run is
                    // checked against the same Odoo data.
                    val snap = CaptureHub.version()
                    val result: ImportResult = when {
                        text.isBlank() -> ImportResult(null, 0, emptyList(), "Nothing to import.")
                        text.length > 65536 -> ImportResult(null, 0, emptyList(), "This text is too large to be a set-up.")
                        else -> {
                            // The text is trimmed, and any parse exception becomes null, which
                            // turns into the "not valid JSON" message.
                            val root = try { JSONObject(text.trim()) } catch (e: Exception) {
                                null
                            }
                            when {
                                root == null -> ImportResult(null, 0, emptyList(), "This is not a Quick Capture set-up (not valid JSON).")
                                root.optString("format") != "oqc-workspace" -> ImportResult(null, 0, emptyList(), "This is not a Quick Capture set-up.")
                                // A missing version reads as 0, so anything other than exactly 1
                                // gets the update-the-app message.
                                root.optInt("version", 0) != 1 -> ImportResult(null, 0, emptyList(), "This set-up was made by a newer version of the app. Update the app first.")
                                else -> {
                                    val markers = root.optJSONArray("shortcuts")
                                    when {
                                        markers == null -> ImportResult(null, 0, emptyList(), "The set-up has no shortcuts.")
                                        // Shortcuts can only be resolved against live data, so a
                                        // null or empty snapshot stops the import even when the
                                        // JSON is valid.
                                        snap == null || snap.entries.isEmpty() -> ImportResult(null, 0, emptyList(), "Refresh from Odoo first: the shortcuts are checked against your Odoo before they are added.")
                                        else -> {
                                            val skipped = mutableListOf<String>()
                                            val cards = mutableListOf<Shortcut>()
                                            val seenIds = HashSet<String>()
                                            // At most 60 entries are read; later entries are
                                            // ignored and do not appear in skipped.
                                            for (i in 0 until minOf(markers.length(), 60)) {
                                                val card = parseSetup(markers.optJSONObject(i))
                                                // Entry numbers are 1-based for the user: index 0 is
                                                // reported as "Entry 1".
                                                if (card == null) { skipped.add("Entry ${i + 1}: not a valid shortcut"); continue }
                                                // Each imported shortcut gets a fresh id, so it
                                                // cannot collide with an existing shortcut's id.
                                                val same = card.copy(id = ShortcutIds.newId())
                                                // New-record shortcuts must resolve to a visible
                                                // snapshot entry of the same model; template replies
                                                // lose their template reference; every other kind
                                                // keeps only non-hidden find models.
                                                when (same.kind) {
                                                    RecordType.NEW_RECORD -> {
                                                        val model = same.model ?: ""; val entry = same.entryId ?: ""; val hit = snap.findVisibleByRef(entry)
                                                        when {
                                                            ModelRegistry.isHiddenModel(model) -> { skipped.add("${same.label}: system data cannot be created from the phone"); continue }
                                                            hit == null || hit.model != model -> { skipped.add("${same.label}: not available in your Odoo"); continue }
                                                            else -> cards.add(same.copy(entryId = hit.id, defaults = same.defaults.filterValues { it.value.isNotBlank() }))
                                                        }
                                                    }
                                                    RecordType.TEMPLATE_REPLY -> cards.add(same.copy(templateRef = ""))
                                                    else -> cards.add(same.copy(findModels = same.findModels.filterNot { ModelRegistry.isHiddenModel(it) }))
                                                }
                                                seenIds.add(same.id)
                                            }
                                            when {
                                                // When nothing survives, the workspace is null, but
                                                // the skipped reasons are still returned so the user
                                                // sees why.
                                                cards.isEmpty() -> ImportResult(null, 0, skipped, "None of the shortcuts can be used in your Odoo.")
                                                else -> {
                                                    val list = root.optJSONArray("home")
                                                    val parsed = if (list != null) {
                                                        (0 until list.length()).mapNotNull { idx -> HomeSection.values().firstOrNull { it.code == list.optString(idx) } }
                                                    } else emptyList()
                                                    // Known codes keep the file's order, unknown codes
                                                    // are dropped, and default sections not already
                                                    // listed are appended; a file listing only one known
                                                    // section still yields every default section, with
                                                    // that one first.
                                                    val homeOrder = parsed + HomeSection.defaultSections.filterNot { parsed.contains(it) }
                                                    // Workspace ids reuse a new shortcut id, with a
                                                    // leading "sc-" swapped for "ws-".
                                                    val genId = "ws-" + ShortcutIds.newId().removePrefix("sc-")
                                                    // A name that is empty after sanitising and cutting
                                                    // to 32 characters falls back to "Imported".
                                                    val genName = sanitizeText(root.optString("name")).take(32).let { n -> if (n.isEmpty()) "Imported" else n }
                                                    val entries = root.optJSONArray("roles")
                                                    val genRoles = if (entries != null) {
                                                        (0 until minOf(entries.length(), 12)).map { entries.optString(it) }
                                                            .filter { Pattern.compile("^[a-z_]{1,32}$").matcher(it).matches() }
                                                    } else emptyList()
                                                    // The bubble count defaults to 5 and is clamped to
                                                    // 1..12, so 40 becomes 12 and 0 becomes 1.
                                                    val genBubbles = root.optInt("bubbleCount", 5).coerceIn(1, 12)
                                                    val keys = root.optJSONArray("findFirst")
                                                    val genFind = if (keys != null) {
                                                        (0 until minOf(keys.length(), 20)).map { keys.optString(it) }
                                                            .filter { Shortcut.DOTTED_ID_PATTERN.matches(it) && !ModelRegistry.isHiddenModel(it) }
                                                    } else emptyList()
                                                    val rolesArray = root.optJSONArray("planFocus")
                                                    val genPlanFocus = if (rolesArray != null) {
                                                        (0 until minOf(rolesArray.length(), 5)).map { rolesArray.optString(it) }
                                                            .filter { it in Workspace.KNOWN_ROLES }
                                                    } else emptyList()
                                                    val genWorkspace = Workspace(
                                                        id = genId,
                                                        name = genName,
                                                        roles = genRoles,
                                                        shortcuts = cards,
                                                        bubbleCount = genBubbles,
                                                        homeOrder = homeOrder,
                                                        findFirst = genFind.toList(),
                                                        planFocus = genPlanFocus.toList(),
                                                    )
                                                    // The count reported is the number of shortcuts
                                                    // kept, not the number of entries in the file.
                                                    ImportResult(genWorkspace, cards.size, skipped, null)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The result goes in extra, while value keeps the raw text, so render can show
                    // both.
                    m.extra = result
                    m.render()
            }
        }
        return Unit
    }
}
