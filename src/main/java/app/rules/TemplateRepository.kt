/*
 * Keeps the reply templates as a versioned JSON document in one file and serves them from an
 * in-memory cache. getTemplates reads and parses the file once, falling back to the built-in
 * defaults, and saveTemplates replaces both the cache and the file. recordUse and
 * getRecentTemplates build on those two. The methods that read or write the cache synchronize on
 * the repository, and recordUse's nested calls re-enter the same monitor.
 */
package app.rules

import app.ui.PayloadHolder
import org.json.JSONArray
import org.json.JSONObject
import outbox.HistoryStore
import java.io.File

class TemplateRepository(file: File) {

    private val store = PayloadHolder(file, HistoryStore.PLAIN_MODE)
    /**
     * Null until the first load or save. After that the file is not read again, so outside edits
     * to it are not seen.
     */
    private var cachedTemplates: List<ReplyTemplate>? = null

    @Synchronized fun getTemplates(): List<ReplyTemplate> {
        cachedTemplates?.let { return it }
        val text = store.readFileText()
        // A missing file, malformed JSON, a version other than 1 or a missing items array all give
        // the defaults. An items array with no valid entries gives an empty list instead, because
        // only null triggers the fallback.
        val templates: List<ReplyTemplate> = if (text != null) {
            runCatching { parseTemplates(JSONObject(text)) }.getOrNull() ?: defaultTemplates
        } else defaultTemplates
        cachedTemplates = templates
        return templates
    }

    @Synchronized fun saveTemplates(list: ArrayList<ReplyTemplate>) {
        // The cache holds the passed list itself. The defaults reach the file only when some save
        // happens.
        cachedTemplates = list
        val root = JSONObject().put("v", 1)
        val items = JSONArray()
        for (t in list) items.put(templateToJson(t))
        store.writeFileText(root.put("items", items).toString())
    }

    /**
     * Most recently used first, then the higher use count, then stored order. Never-used templates
     * (time 0) stay in file order at the end.
     */
    fun getRecentTemplates(): ArrayList<ReplyTemplate> =
        getTemplates().withIndex()
            .sortedWith(compareByDescending<IndexedValue<ReplyTemplate>> { it.value.lastUsedAt }.thenByDescending { it.value.uses }.thenBy { it.index })
            .mapTo(ArrayList(10)) { it.value }

    /**
     * Bumps the count and time of every template with this id, then rewrites the whole file. An
     * unknown id still rewrites the unchanged list.
     */
    @Synchronized fun recordUse(id: String) {
        saveTemplates(
            getTemplates()
                .mapTo(ArrayList(10)) { t -> if (t.id == id) t.copy(uses = t.uses + 1, lastUsedAt = System.currentTimeMillis()) else t }
        )
    }

    companion object {
        fun templateToJson(template: ReplyTemplate): JSONObject {
            val v = JSONObject()
            // Variants are keyed by language code inside a nested "v" object, separate from the
            // root's version "v".
            for ((lang, text) in template.variants) v.put(lang.code, text)
            return JSONObject()
                .put("id", template.id).put("title", template.title)
                .put("uses", template.uses).put("at", template.lastUsedAt)
                .put("builtin", template.builtin).put("v", v)
        }

        fun parseTemplates(json: JSONObject): List<ReplyTemplate>? {
            // Only version 1 is accepted. Anything else returns null, so getTemplates uses the
            // defaults.
            if (json.optInt("v", 0) != 1) return null
            val items = json.optJSONArray("items") ?: return null
            // Only the last 60 valid entries are kept: with 70, entries 10 to 69 survive.
            return buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // Items that are not objects, lack a "v" object, have a blank trimmed title or
                    // have no non-blank variant are skipped. Titles are cut to 60 characters and
                    // texts to 1500.
                    val variantsJson = item.optJSONObject("v") ?: continue
                    val variants = LinkedHashMap<Language, String>()
                    for (lang in Language.values()) variantsJson.optString(lang.code, "").takeIf { it.isNotBlank() }?.let { variants[lang] = it.take(1500) }
                    val title = item.optString("title", "").trim().take(60)
                    if (title.isEmpty() || variants.isEmpty()) continue
                    // An item without an id gets "t-" plus its array index, for example "t-3".
                    // Uses and time default to 0 and builtin to false.
                    add(ReplyTemplate(item.optString("id", "t-$i"), title, variants, item.optInt("uses"), item.optLong("at"), item.optBoolean("builtin")))
                }
            }.takeLast(60)
        }

        /**
         * Built-in entries with zero uses, time 0 and builtin set, each with English, Hindi and
         * Gujarati text.
         */
        val defaultTemplates: List<ReplyTemplate> = listOf(
                ReplyTemplate("t-call-tomorrow", "Thanks, I will call you tomorrow", mapOf(
                    Language.EN to "Hello {name}, thank you for your message. I will call you tomorrow.\n- {me}",
                    Language.HI to "नमस्ते {name}, आपके संदेश के लिए धन्यवाद। मैं कल आपको कॉल करूँगा।\n- {me}",
                    Language.GU to "નમસ્તે {name}, તમારા સંદેશ બદલ આભાર. હું કાલે તમને કૉલ કરીશ.\n- {me}",
                ), 0, 0L, true),
                ReplyTemplate("t-brochure", "Brochure", mapOf(
                    Language.EN to "Hello {name}, here is our brochure[ for {product}]. Please have a look and tell me what you think.\n- {me}",
                    Language.HI to "नमस्ते {name}, यह हमारा ब्रोशर है[ ({product})]। कृपया देखें और अपनी राय बताएं।\n- {me}",
                    Language.GU to "નમસ્તે {name}, આ અમારી બ્રોશર છે[ ({product})]. કૃપા કરીને જુઓ અને તમારો અભિપ્રાય જણાવો.\n- {me}",
                ), 0, 0L, true),
                ReplyTemplate("t-price", "Price list", mapOf(
                    Language.EN to "Hello {name}, please find our price list[ for {product}] below. Let me know if you would like a detailed quotation.\n- {me}",
                    Language.HI to "नमस्ते {name}, हमारी कीमत सूची नीचे है[ ({product})]। विस्तृत कोटेशन चाहिए तो बताइए।\n- {me}",
                    Language.GU to "નમસ્તે {name}, અમારી ભાવ યાદી નીચે છે[ ({product})]. વિગતવાર કોટેશન જોઈતું હોય તો જણાવશો.\n- {me}",
                ), 0, 0L, true),
                ReplyTemplate("t-meeting", "Can we meet this week?", mapOf(
                    Language.EN to "Hello {name}, can we meet this week[ to discuss {product}]? Please tell me a time that suits you.\n- {me}",
                    Language.HI to "नमस्ते {name}, क्या हम इस सप्ताह मिल सकते हैं[ ({product}) पर बात करने के लिए]? आपको कौन सा समय ठीक रहेगा?\n- {me}",
                    Language.GU to "નમસ્તે {name}, શું આપણે આ અઠવાડિયે મળી શકીએ[ ({product}) વિશે વાત કરવા]? તમને કયો સમય અનુકૂળ છે?\n- {me}",
                ), 0, 0L, true),
                ReplyTemplate("t-missed", "Sorry I missed your call", mapOf(
                    Language.EN to "Hello {name}, sorry I missed your call. I will call you back shortly.\n- {me}",
                    Language.HI to "नमस्ते {name}, माफ़ कीजिए, मैं आपका कॉल नहीं उठा पाया। मैं जल्द ही वापस कॉल करूँगा।\n- {me}",
                    Language.GU to "નમસ્તે {name}, માફ કરજો, હું તમારો કૉલ ઉપાડી શક્યો નહીં. હું ટૂંક સમયમાં પાછો કૉલ કરીશ.\n- {me}",
                ), 0, 0L, true),
                ReplyTemplate("t-thanks", "Thank you", mapOf(
                    Language.EN to "Thank you {name}[ from {company}]. It was a pleasure talking to you.\n- {me}",
                    Language.HI to "धन्यवाद {name}[ ({company})]। आपसे बात करके अच्छा लगा।\n- {me}",
                    Language.GU to "આભાર {name}[ ({company})]. તમારી સાથે વાત કરીને આનંદ થયો.\n- {me}",
                ), 0, 0L, true),
            )
    }
}
