package app.velmelor

import app.ui.FollowUpController
import org.json.JSONObject
import java.util.Locale

/** The stored form of queue entries and the key that tells one chat from another. */
object QueueEntryFactory {
    /**
     * Only "id", "key" and "plan" are required; getString throws JSONException if any is
     * missing. Other fields default to empty, false or 0, while "inc" defaults to true. An
     * unknown or missing "act" or "st" falls back to CREATE_LEAD or PENDING.
     */
    @JvmStatic
    fun parse(json: JSONObject): QueueEntry = QueueEntry(
        id = json.getString("id"),
        key = json.getString("key"),
        planId = json.getString("plan"),
        name = json.optString("name"),
        phone = json.optString("phone"),
        email = json.optString("email"),
        title = json.optString("title"),
        customerText = json.optString("ct"),
        transcript = json.optString("tr"),
        chatTitle = json.optString("chat"),
        source = json.optString("src"),
        isGroup = json.optBoolean("grp"),
        preview = json.optBoolean("prev"),
        scenario = json.optString("sc"),
        action = runCatching { QueueAction.valueOf(json.optString("act")) }
            .getOrDefault(QueueAction.CREATE_LEAD),
        include = json.optBoolean("inc", true),
        status = runCatching { QueueStatus.valueOf(json.optString("st")) }
            .getOrDefault(QueueStatus.PENDING),
        statusNote = json.optString("note"),
        createdAt = json.optLong("c"),
        updatedAt = json.optLong("u"),
        runKind = json.optString("run"),
        noteModel = json.optString("nm"),
        noteId = json.optInt("ni"),
        resultModel = json.optString("rm"),
        resultId = json.optInt("ri"),
        hasShot = json.optBoolean("shot"),
        shotNote = json.optString("sn"),
        companyId = json.optInt("co"),
    )

    /**
     * Key from the phone's last 10 digits when it has at least 8, else from the
     * name (or title) reduced to letters and digits, else from a hash of the text. [capture] is
     * a chat lead as FollowUpController's positional constructor fills it: phone in context,
     * name in lastSummary, title in service, the customer's text in chatSource.
     */
    @JvmStatic
    fun dedupKey(capture: FollowUpController): String {
        // The casts throw if phone, name or text is null instead of falling through to the
        // next rule.
        val digits = (capture.context as String).filter { it.isDigit() }
        if (digits.length >= 8) {
            // For example, "+1 (555) 123-4567" gives 11 digits, so the key is "p:5551234567".
            return "p:" + digits.takeLast(10)
        }
        val name = capture.lastSummary as String
        // Locale.ROOT keeps keys identical across device locales. The "p:", "t:" and "x:"
        // prefixes keep the three key kinds from matching each other.
        val compact = (if (name.isBlank()) capture.service as String else name)
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
        if (compact.length > 0) {
            return "t:" + compact
        }
        val text = (capture.chatSource as String)
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() || it == ' ' }
        // Only the first 60 trimmed characters count, and the hash may be negative. Texts that
        // share that prefix or hash get the same key.
        return "x:" + text.trim().take(60).hashCode()
    }
}
