package app.rules

import android.content.res.AssetManager
import android.os.Build
import androidx.profileinstaller.ProfileInstaller
import app.capture.model.IdNameRecord
import app.tasks.ResultTask
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.Serializable
import java.util.concurrent.Executor

// Two roles share these fields. The form constructor keeps, per rule, what the rule changed so that
// an undo puts back only that rule's own changes, and which rules were already undone. The asset
// constructor keeps an executor, a diagnostics callback, a name, a file and the profile version
// bytes for the running SDK.
class RuleEvaluator {
    var pendingFollowUp: Any? = null
    var enabled: Boolean
    val primary: Any
    val secondary: Any
    val extra: Serializable
    val tracked: Serializable
    val state: Any?
    var changes: Any? = null

    constructor(form: RuleForm, config: FormConfig, enabled: Boolean) {
        primary = form
        secondary = config
        this.enabled = enabled
        state = LinkedHashMap<String, MutableList<ActivityChange>>()
        tracked = LinkedHashSet<String>()
        // Starts as a copy of the config's notices, so added notices do not change the config's
        // list.
        changes = ArrayList(config.notices)
        extra = LinkedHashSet<String>()
    }

    /**
     * True only while the rule is not yet undone and has recorded at least one action.
     */
    fun hasPendingActions(ruleId: String): Boolean =
        !(tracked as Set<*>).contains(ruleId) &&
            !(state as Map<String, Collection<*>>)[ruleId].isNullOrEmpty()

    /**
     * Needs the form constructor, where changes is an ArrayList. A field not in the config's
     * listed fields gets an empty display name.
     */
    fun addChange(field: String, value: String) {
        (changes as ArrayList<Notice>).add(Notice(field, getDisplayName(field), value))
    }

    // Returns null when the asset can't be opened; a compressed asset is reported to the callback.
    fun openAssetStream(manager: AssetManager, path: String): FileInputStream? {
        try {
            return manager.openFd(path).createInputStream()
        } catch (ex: FileNotFoundException) {
            // Any other missing-asset error returns null without calling the diagnostics callback.
            if (((ex.message ?: "").contains("compressed"))) (secondary as ProfileInstaller.DiagnosticsCallback).onDiagnosticReceived(ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED, null)
            return null
        }
    }

    fun addAction(ruleId: String, action: ActivityChange) {
        (state as LinkedHashMap<String, MutableList<ActivityChange>>).getOrPut(ruleId) { ArrayList() }.add(action)
    }

    /**
     * Needs the asset constructor, where primary is an Executor.
     */
    fun postResult(code: Int, data: Serializable?) {
        (primary as Executor).execute(ResultTask(this, code, data, 3))
    }

    private fun getDisplayName(field: String) =
        (secondary as FormConfig).listed.find { it.id == field }?.name ?: ""

    // Uses the display text of a known choice when the value is one; otherwise the raw value.
    fun formatValue(value: Any?): String = when (value) {
        is IdNameRecord -> value.recordName
        is List<*> -> value.joinToString(", ") { formatValue(it) }
        is Boolean -> if (value) "Yes" else "No"
        else -> (secondary as FormConfig).choices.values.find { it.value == value }?.display ?: value.toString()
    }

    // Undoes a rule's recorded actions once. A value the user changed since the rule set it is left
    // alone and reported; the returned list names those.
    fun evaluateRule(ruleId: String): List<String> {
        val form = primary as RuleForm
        val doneRules = tracked as LinkedHashSet<String>
        // A second call for the same rule changes nothing and returns an empty list.
        if (doneRules.contains(ruleId)) return emptyList()
        val overridden = ArrayList<String>()
        val rulesById = state as LinkedHashMap<String, MutableList<ActivityChange>>
        for (action in rulesById[ruleId].orEmpty()) when (action) {
            is FieldSet -> {
                val id = action.field
                val current = form.getObject(id)
                // Restores the previous value and provenance only while the field still holds what
                // the rule set. Otherwise the field is reported and left alone.
                if (valuesEqual(current, action.value)) {
                    form.putObject(action.prev, id); form.putString(id, action.prevProv)
                } else overridden.add(getDisplayName(id))
            }
            is Tags -> {
                val id = action.field
                val current = form.getObject(id) as? List<*>
                // Only IdNameRecord entries are considered, and any other entries are gone once
                // the list is written back.
                val list = current?.filterIsInstance<IdNameRecord>() ?: emptyList<IdNameRecord>()
                val removed = action.items.filterIsInstance<IdNameRecord>().map { it.recordId }
                val kept = list.filterNot { removed.contains(it.recordId) }
                // The form is written only if a tag the rule added is still present. Provenance is
                // restored only if tags remain; otherwise it is cleared to null.
                if (kept.size != list.size) {
                    form.putObject(kept, id)
                    form.putString(id, action.prevProv.takeIf { kept.isNotEmpty() })
                }
            }
            is NoteAdded -> {
                val id = action.field
                val current = form.getObject(id)?.toString().orEmpty()
                when {
                    // An exactly unchanged note goes back to its prior value. Otherwise only the
                    // added text is removed, together with its preceding blank line: "A\n\nB" with
                    // added "B" becomes "A".
                    current == action.newValue -> form.putObject(action.prev, id)
                    current.contains(action.added) ->
                        form.putObject(current.replace("\n\n" + action.added, "").replace(action.added, ""), id)
                    else -> overridden.add("the note")
                }
            }
            is FollowUpValue -> {
                // Cleared only if the follow-up is still the value the rule set.
                if (pendingFollowUp == action.value) pendingFollowUp = null
                else overridden.add("the follow-up activity")
            }
        }
        // Marked only after every action is handled, so the rule counts as done even when some
        // values were overridden.
        doneRules.add(ruleId)
        return overridden
    }

    constructor(manager: AssetManager, executor: Executor, diagnostics: ProfileInstaller.DiagnosticsCallback, name: String, file: File) {
        enabled = false
        primary = executor
        secondary = diagnostics
        extra = name
        tracked = file
        // SDK 26 to 33 select version bytes; any other SDK leaves state null.
        val sdk = Build.VERSION.SDK_INT
        val bs = when (sdk) {
            26 -> m0.e_2.g
            27 -> m0.e_2.f
            28, 29, 30 -> m0.e_2.e
            31, 32, 33 -> m0.e_2.d
            else -> null
        }
        state = bs
    }

    // Two field values are "the same" if equal - IdNameRecord by recordId, lists element-wise, else
    // plain equality.
    companion object {
        fun valuesEqual(a: Any?, b: Any?): Boolean = when {
            // Records match by recordId alone, so a renamed record still counts as equal.
            a is IdNameRecord && b is IdNameRecord -> a.recordId == b.recordId
            // Order matters, so [a, b] does not equal [b, a].
            a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { valuesEqual(a[it], b[it]) }
            else -> a == b
        }
    }
}
