package app.calls

import android.os.Build
import app.compat.Units
import app.controllers.ListController
import app.data.RecordRepository
import app.capture.model.OdooClient
import app.odoo.OdooRecord
import app.screens.ClientSource
import app.screens.PickerPanel
import app.suggest.StateBox
import app.suggest.SuggestionsScreen
import app.suggest.UserLoader
import app.support.DeviceInfo
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

/**
 * The kinds of [TaskRunner] that no caller builds and that stay out of it, moved here unchanged:
 * the classes they name (EditState, StateBox, DeviceInfo, UserLoader, ClientSource, RecordRepository,
 * ListController, SuggestionsScreen, PickerPanel, ViewKit ...) exist nowhere, and the lines alone do not tell what they are.
 * Target is cast to the type that kind expects, and kinds with no result return Unit.
 */
class TaskRunner2(val kind: Int, val target: Any?) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> { val state = target as EditState; state.value = state.savedValue; state.render(); Unit }
            3 -> {
                val box = target as StateBox
                // Reads and filters under the box's lock so the counts and the ignored set come
                // from one consistent snapshot.
                synchronized(box) {
                    val stats = box.snapshot()
                    val counts = stats.first as LinkedHashMap<*, *>
                    // Keys seen at least twice that were not ignored
                    val frequent = LinkedHashMap<Any?, Any?>()
                    for ((key, count) in counts) {
                        if ((count as Number).toInt() >= 2 && !(stats.second as LinkedHashSet<*>).contains(key)) {
                            frequent.put(key, count)
                        }
                    }
                    // Keeps the LinkedHashMap's insertion order. For example, counts {a=3, b=1,
                    // c=2} with c ignored gives [a].
                    frequent.keys.toList()
                }
            }
            5 -> {
                val device = target as DeviceInfo
                var extra = 4
                var model = ""
                val context = device.context
                var manufacturer: String? = Build.MANUFACTURER
                if (manufacturer == null) {
                    manufacturer = ""
                }
                val buildModel: String? = Build.MODEL
                if (buildModel != null) {
                    model = buildModel
                }
                // Only matching Samsung models get the extra offset
                if (manufacturer.equals("samsung", ignoreCase = true)) {
                    // find() matches anywhere in the model string. "SM-S918B" matches and keeps
                    // the offset of 4, while "SM-A546B" or any non-Samsung device gives 0.
                    val pattern = Pattern.compile("SM-(S9\\d\\d|S2\\d\\d|G9\\d\\d|N9\\d\\d|F9\\d\\d)")
                    // Locale.ROOT keeps the upper-casing independent of the device language, so
                    // lower-case model strings still match the pattern.
                    val upper = model.uppercase(Locale.ROOT)
                    if (!pattern.matcher(upper).find()) {
                        extra = 0
                    }
                } else {
                    extra = 0
                }
                // The extra value, 0 or 4, is turned into a dimension before Units.convert turns
                // it into an Int.
                Units.convert(context, 1, ViewKit.dimensionOf(extra, context, "ctx")).toInt()
            }
            6 -> {
                val state = (target as UserLoader).state
                val client = state.first as OdooClient
                var user = state.second as OdooRecord?
                if (user == null) {
                    val row: JSONObject? = client.read("res.users", listOf(client.uid), listOf("name")).optJSONObject(0)
                    val uid = client.uid
                    val name: String? = row?.optString("name")
                    user = OdooRecord(uid, name ?: "")
                    state.second = user
                }
                user
            }
            13 -> { val client = (target as ClientSource).get() as OdooClient; RecordRepository(client) }
            20 -> { val list = (target as ListController).list; list.query = null; list.reload(true); Unit }
            // Clears the ignored set, so every suggestion hidden by the user becomes eligible
            // again.
            23 -> { val screen = target as SuggestionsScreen; ((screen.store as StateBox).first as LinkedHashSet<*>).clear(); screen.message = "Ignored suggestions are shown again."; screen.render(); Unit }
            else -> { (target as PickerPanel).apply(); Unit }
        }
    }
}
