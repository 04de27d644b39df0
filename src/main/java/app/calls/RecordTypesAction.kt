package app.calls

import org.json.JSONArray
import panels.CustomModelsPanel
import android.widget.EditText
import android.widget.TextView
import org.json.JSONException
import org.json.JSONObject
import app.form.CustomModel
import app.form.CustomModels
import app.form.key
import settings.SettingsStore

/**
 * Kind 10 of [ActionRunnable3] (TabScreen's 'Check & add': the pasted record types checked and saved),
 * moved here unchanged so ActionRunnable3's other callers do not wait for the names it reads.
 */
class RecordTypesAction(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (kind) {
            10 -> {
                val input = host as EditText
                val status = argument as TextView
                val panel = model as CustomModelsPanel
                val text = input.text.toString()
                val existing = SettingsStore.current().customModels
                val parsed: Pair<Any?, Any?> = run {
                    val array = try {
                        val trimmed = text.trim()
                        // Text starting with "[" is read as an array. Anything else must be one
                        // object, which is wrapped into a one-item array.
                        if (trimmed.startsWith("[")) {
                            JSONArray(trimmed)
                        } else {
                            JSONArray().put(JSONObject(trimmed))
                        }
                    } catch (e: JSONException) {
                        val message = e.message
                        return@run Pair(
                            emptyList<CustomModel>(),
                            listOf("This is not valid JSON: " + (if (message != null) message.take(80) else null))
                        )
                    }
                    val added = ArrayList<CustomModel>()
                    val errors = ArrayList<String>()
                    // The key set starts with the stored models and grows with each accepted
                    // entry, so duplicates within the same paste are caught too.
                    val keys = existing.map { it.key }.toMutableSet()
                    for (i in 0 until array.length()) {
                        val entry = array.optJSONObject(i)
                        if (entry == null) {
                            // Entries are numbered from 1 in messages.
                            errors.add("Entry " + (i + 1) + " is not an object.")
                        } else {
                            val custom = CustomModels.parse(entry)
                            val problems = CustomModels.check(custom, keys)
                            if (problems.isEmpty()) {
                                added.add(custom)
                                keys.add(custom.key)
                            } else {
                                errors.addAll(problems)
                            }
                        }
                    }
                    Pair(added, errors)
                }
                val errors = parsed.second as List<*>
                val added = parsed.first
                if (!errors.isEmpty()) {
                    status.setText(errors.joinToString("\n"))
                    status.setTextColor(panel.kit.palette.error)
                }
                if (!(added as Collection<*>).isEmpty()) {
                    // Valid entries are saved even when others failed. The panel closes only when
                    // the save succeeds and there were no errors.
                    if (panel.saver.save("Added " + (added as List<*>).size + " record type(s)", ApplyAction(24, parsed)) && errors.isEmpty()) {
                        panel.close()
                    }
                } else if (errors.isEmpty()) {
                    // This is reached when the input parses but holds no entries, for example
                    // "[]".
                    status.setText("Nothing to add.")
                    status.setTextColor(panel.kit.palette.muted)
                }
                Unit
            }
            else -> Unit
        }
    }
}
