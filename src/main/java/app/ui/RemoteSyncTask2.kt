package app.ui

import com.synoria.capture.assist.AssistExtractionInput
import history.HistoryCache
import odoo.Connections
import org.json.JSONArray
import overlay.OverlayCapture
import prompt.PromptBuilder
import save.PlanSaveTask

// RemoteSyncTask's kinds 0-4 (nothing builds them; the classes they need exist nowhere), moved unchanged from RemoteSyncTask.kt; 6 (refreshCards) is back there.
private suspend fun postContactRecord(contact: ContactSource, name: String, email: String, phone: String?) =
    runCatching {
        // A null phone becomes an empty JSONArray. Other phone text is parsed as a JSON array, and
        // a parse failure comes back as a failed Result.
        contact.clientProvider.get().call(name, email, phone?.let(::JSONArray) ?: JSONArray())
    }

private suspend fun saveCountryAccount(account: LoginScreen, name: String, email: String, phone: String?) =
    runCatching {
        // A blank name is sent as null rather than as an empty string.
        Connections.authenticator().signIn(
            account.url.text.toString(),
            name.takeUnless { it.isBlank() },
            email,
            phone,
        )
    }

private suspend fun queryActivities(api: RecordPickerScreen, name: String, email: String, fields: JSONArray) =
    runCatching {
        // Returns at most 20 rows, matched with the case-insensitive ilike operator.
        api.api.search(name, email, fields, 20, "ilike")
    }

/**
 * Any failure, including building the prompt, yields null instead of an exception.
 */
private suspend fun extractLead(
    zone: CaptureController,
    input: AssistExtractionInput?,
    text: String,
    capture: OverlayCapture?,
) = runCatching {
    val model = zone.dependencies().extractor
    // Assist input takes the assist prompt. Otherwise the text prompt is used, with empty capture
    // text when there is no capture.
    val request = if (input != null) {
        PromptBuilder.forAssist(
            text,
            input.header,
            input.appLabel,
            input.packageName,
            input.sourceUrl,
            input.chat,
        )
    } else {
        PromptBuilder.forText(48, text, capture?.text.orEmpty(), "")
    }
    model.extract(request)
}.getOrNull()

/**
 * Returns null if the save throws.
 */
private suspend fun savePlanWithHost(task: PlanSaveTask, plan: SavePlan, cache: HistoryCache, zone: CaptureController) =
    runCatching {
        task.run(plan, cache, zone.host.planStore)
    }.getOrNull()
